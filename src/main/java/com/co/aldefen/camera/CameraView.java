/*
 * A SurfaceView subclass that adds no behaviour and has only the constructor that layout inflation
 * calls.
 */
package com.co.aldefen.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * カメラのプレビューを表示するSurfaceView（SurfaceHolderの扱いはCameraActivityが行う）
 */
public class CameraView extends SurfaceView {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
