/*
 * Stand-in for the Cocos2d-x JavaScript bridge. It cannot run JavaScript: it prints each script
 * that would be evaluated and keeps it in a list for the caller to read.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> scripts = new CopyOnWriteArrayList<String>();

    public static void evalString(String script) {
        System.out.println("[engine] " + script);
        scripts.add(script);
    }
}
