/*
 * Checks under Robolectric that the Glide instance built for the application carries
 * PREFER_ARGB_8888 as its decode format. It reads Glide's private decodeFormat field through
 * reflection, so setAccessible must be called before get, and getDeclaredField throws
 * NoSuchFieldException if Glide has no field of that name.
 */
package com.garvevik.chewing;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        final Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
