package com.tencent.xcast;

/**
 * A canvas of setSize pixels, top-left origin, on the GL context current at creation.
 */
interface GLCanvas {

    void setSize(int width, int height);

    void drawTexture(ExternalOESTexture texture, int x, int y, int width, int height);

    void release();
}
