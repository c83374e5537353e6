// Stand-in for the cocos2d-x engine's JS bridge: there is no JS engine here, so a script is taken
// and nothing runs it.
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
    public static int evalString(String script) {
        return 0;
    }
}
