package com.tencent.xcast;

/**
 * The OES texture of a SurfaceTextureHolder, of which the part inside the padding is drawn.
 */
class ExternalOESTexture {

    SurfaceTextureHolder mHolder;
    int mTextureWidth;
    int mTextureHeight;
    int mWidth;
    int mHeight;
    int mPaddingX;
    int mPaddingY;

    public void setSurfaceTextureHolder(SurfaceTextureHolder holder) {
        mHolder = holder;
    }

    public void setSize(int textureWidth, int textureHeight, int width, int height) {
        mTextureWidth = textureWidth;
        mTextureHeight = textureHeight;
        mWidth = width;
        mHeight = height;
    }

    public void setPadding(int paddingX, int paddingY) {
        mPaddingX = paddingX;
        mPaddingY = paddingY;
    }

    public void release() {
        mHolder = null;
    }
}
