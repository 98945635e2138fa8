// Stand-in for the platform that loads this module, not the platform itself: only what the module calls.
package org.selveno.bin;

public class Render {

    public static String getRenderServletPath() {
        return "/cms/render";
    }

}
