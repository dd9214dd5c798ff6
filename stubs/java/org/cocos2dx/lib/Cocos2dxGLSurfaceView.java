/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView: no renderer is rebuilt here, so no
 * view is ever made and getInstance() answers null.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return null;
    }
}
