/*
 * Holds GLSL source for a colour-adjust function and its uniform declarations, both spliced into a
 * host fragment shader, plus a helper that caches and uploads the uniforms. The host puts UNIFORMS
 * before FUNCTION, builds Locations from the linked program, and calls set each frame while that
 * program is current. A null or neutral adjustment uploads uAdjustOn = 0, and the function then
 * returns the input colour unchanged. For example, with contrast 1.2 a channel of 0.7 becomes (0.7
 * − 0.5) × 1.2 + 0.5 = 0.74, and saturation 0 turns every pixel into its luma grey.
 */
package com.elviza.androidstreamer.streaming;

import android.opengl.GLES20;

import com.elviza.androidstreamer.config.PictureAdjustment;

/** Shared sharpen + contrast + saturation GLSL function and its uniforms. */
final class PictureAdjustShader {

    /**
     * Callers declare UNIFORMS before this function. The colour is pushed away from the average
     * of its four neighbouring texels for a cheap unsharp mask, then contrast pivots about
     * mid-grey and saturation mixes toward Rec.601 luma.
     */
    static final String FUNCTION =
            "vec4 pictureAdjust(sampler2D t, vec2 p, vec4 color) {\n"
                    + "  if (uAdjustOn < 0.5) return color;\n"
                    + "  vec3 c = color.rgb;\n"
                    + "  if (uSharpen > 0.0) {\n"
                    + "    vec3 blur = (texture2D(t, p + vec2(uTexel.x, 0.0)).rgb + texture2D(t, p - vec2(uTexel.x, 0.0)).rgb +\n"
                    + "                 texture2D(t, p + vec2(0.0, uTexel.y)).rgb + texture2D(t, p - vec2(0.0, uTexel.y)).rgb) * 0.25;\n"
                    + "    c += (c - blur) * uSharpen;\n"
                    + "  }\n"
                    + "  c = (c - 0.5) * uContrast + 0.5;\n"
                    + "  float luma = dot(c, vec3(0.299, 0.587, 0.114));\n"
                    + "  c = mix(vec3(luma), c, uSaturation);\n"
                    + "  return vec4(clamp(c, 0.0, 1.0), color.a);\n"
                    + "}\n";

    /**
     * GLSL needs a name declared before it is used, so this text must come before FUNCTION in the
     * shader source.
     */
    static final String UNIFORMS =
            "uniform float uAdjustOn; uniform float uContrast; uniform float uSaturation;"
                    + " uniform float uSharpen; uniform vec2 uTexel;\n";

    private PictureAdjustShader() {
    }

    /** Cached uniform locations of a linked program. */
    static final class Locations {
        /**
         * A location is -1 if the uniform is missing or was optimised out, and GL silently ignores
         * uploads to -1.
         */
        final int on;
        final int contrast;
        final int saturation;
        final int sharpen;
        final int texel;

        Locations(int program) {
            on = GLES20.glGetUniformLocation(program, "uAdjustOn");
            contrast = GLES20.glGetUniformLocation(program, "uContrast");
            saturation = GLES20.glGetUniformLocation(program, "uSaturation");
            sharpen = GLES20.glGetUniformLocation(program, "uSharpen");
            texel = GLES20.glGetUniformLocation(program, "uTexel");
        }

        /**
         * glUniform writes to the program currently in use, so the owning program must be bound
         * first. Even when inactive, identity values (contrast 1, saturation 1, sharpen 0) are
         * uploaded.
         */
        void set(PictureAdjustment adjustment, int width, int height) {
            final boolean active = adjustment != null && !adjustment.isNeutral();
            GLES20.glUniform1f(on, active ? 1f : 0f);
            GLES20.glUniform1f(contrast, active ? adjustment.getContrastFactor() : 1f);
            GLES20.glUniform1f(saturation, active ? adjustment.getSaturationFactor() : 1f);
            GLES20.glUniform1f(sharpen, active ? adjustment.getSharpenAmount() : 0f);
            // Math.max(1, …) prevents division by zero, so a size of 0 gives a texel step of 1.0.
            GLES20.glUniform2f(texel, 1f / Math.max(1, width), 1f / Math.max(1, height));
        }
    }
}
