/*
 * Stand-in for the device's GL, part of the renderer that is not rebuilt here. EGL10's constants
 * build an EGLContextImpl, which builds a GLImpl; the real one needs the native library. The
 * EGL stand-in (javax.microedition.khronos.egl.EGLContext) hands out no GL.
 */
package com.google.android.gles_jni;

/**
 * Empty here; Android's GLImpl implements the GL10 and GL11 interfaces through native calls.
 */
public class GLImpl
{
}
