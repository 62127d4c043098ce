/*
 * Checks that a GPU feature list entry whose vendor_name pattern matches no vendor registers
 * nothing, so the codec is not reported as having a system decoder. The loader is called through
 * reflection, and the static offscreen context and codec tables are set before and restored after
 * each test.
 */
package com.tencent.xcast

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class EGLUtilTest {
    private val savedContext = ReflectionHelpers.getStaticField<EGLCoreContext?>(EGLUtil::class.java, "sOffscreenContext")

    @Before
    fun offscreenContext() {
        // Loading first asks for the offscreen context, which Robolectric's EGL can't make
        ReflectionHelpers.setStaticField(EGLUtil::class.java, "sOffscreenContext", savedContext ?: EGLCore(2))
    }

    @After
    fun clearCodecFeatures() {
        ReflectionHelpers.setStaticField(EGLUtil::class.java, "sOffscreenContext", savedContext)
        // These are static tables, so entries left here would carry into later tests.
        EGLUtil.sCodecPatterns.clear()
        EGLUtil.sCodecFeatures.clear()
    }

    @Test
    fun codecEntryForAnotherVendorIsNotRegistered() {
        // The ^...$ anchors make the pattern match only that exact vendor string.
        val entry = JSONObject().put("codec_name", "OMX.test").put("vendor_name", "^no-such-vendor$")
                .put("features", JSONArray().put("enable_android_system_decoder"))
        ReflectionHelpers.callStaticMethod<Unit>(EGLUtil::class.java, "loadGPUFeatureListImpl",
                ClassParameter.from(JSONObject::class.java, JSONObject().put("entries", JSONArray().put(entry))))
        assertFalse(EGLUtil.isSystemDecoderAvailable("OMX.test.avc"))
    }
}
