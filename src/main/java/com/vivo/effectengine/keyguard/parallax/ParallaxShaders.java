/*
 * GLSL ES 3.00 sources for the parallax layers, in two vertex/fragment pairs. Both vertex shaders
 * place geometry by scaling a_Position by sx and sy, offsetting it by x, y and z, and multiplying
 * by u_Matrix. These uniform names and attribute locations 0 and 1 are what
 * ParallaxBaseRender.setUniform binds. The scale pair adds a swirl distortion and a nine-sample
 * blur in the fragment stage, while the window pair only samples the texture. Both fragment
 * shaders discard low-alpha texels.
 */
package com.vivo.effectengine.keyguard.parallax;

public class ParallaxShaders {

    /**
     * blurX and blurY set the step between blur samples in texture coordinates. For i = 0 and 1,
     * each vec4 holds the coordinate minus and plus (i + 1) steps, so a step of 0.01 puts samples
     * 0.01 and 0.02 away on each side.
     */
    public static String SCALE_VERTEX_SHADER = "#version 300 es\n" +
            "layout(location = 0) in vec4 a_Position;\n" +
            "layout(location = 1) in vec2 a_textureCoordinates;\n" +
            "uniform mat4 u_Matrix;\n" +
            "uniform float z;\n" +
            "uniform float x;\n" +
            "uniform float y;\n" +
            "uniform float sx;\n" +
            "uniform float sy;\n" +
            "uniform float blurX;\n" +
            "uniform float blurY;\n\n" +
            "const int SHIFT_SIZE = 2;\n\n" +
            "out vec2 v_textureCoordinates;\n" +
            "out vec4 blurShiftCoordinates[SHIFT_SIZE];\n\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = u_Matrix * vec4((x + sx * a_Position.x), y + (sy * a_Position.y), z + a_Position.z, a_Position.w);\n" +
            "    v_textureCoordinates = a_textureCoordinates;\n" +
            "    // 偏移步距\n" +
            "    vec2 singleStepOffset = vec2(blurX, blurY);\n" +
            "    // 记录偏移坐标\n" +
            "    for (int i = 0; i < SHIFT_SIZE; i++) {\n" +
            "        blurShiftCoordinates[i] = vec4(v_textureCoordinates - float(i + 1) * singleStepOffset, v_textureCoordinates + float(i + 1) * singleStepOffset);\n" +
            "    }\n" +
            "}";

    /**
     * setRotate works in pixels via texSize: a texel within radius of the texture centre is
     * rotated about it by (1 - distance / radius) * alpha * rotateRate radians. For example,
     * radius 100, distance 50, alpha 1 and rotateRate 2 give 1 radian, fading to none at the rim,
     * and alpha 0 skips the swirl. When fuzzy is exactly 1.0, the centre plus four corners per
     * step are averaged (4 * 2 + 1 = 9 samples) and the centre's alpha is kept. Texels with alpha
     * below 0.2 are discarded.
     */
    public static String SCALE_FRAGMENT_SHADER = "#version 300 es\n\n" +
            "precision mediump float;\n\n" +
            "const int SHIFT_SIZE = 2;\n" +
            "uniform sampler2D u_TextureUnit;\n" +
            "uniform float alpha;\n" +
            "uniform float fuzzy;\n" +
            "uniform float radius;\n" +
            "uniform float rotateRate;\n" +
            "uniform vec2 texSize;\n" +
            "in vec2 v_textureCoordinates;\n" +
            "in vec4 blurShiftCoordinates[SHIFT_SIZE];\n" +
            "out vec4 fragColor;\n\n" +
            "vec2 setRotate(vec2 texCoord)\n" +
            "{\n" +
            "    vec2 newTexCoord = texCoord;\n" +
            "    vec2 centerPoint = vec2(texSize.x / 2.0, texSize.y / 2.0);\n" +
            "    vec2 tc = texCoord * texSize;\n" +
            "    tc = vec2(tc.x - centerPoint.x, tc.y - centerPoint.y);\n" +
            "    float distance = length(tc);\n" +
            "    if (distance < radius) {\n" +
            "        float percent = 1.0 - distance / radius;\n" +
            "        float theta = percent * alpha * rotateRate;\n" +
            "        float newX = (tc.x) * cos(theta) - (tc.y) * sin(theta) + centerPoint.x;\n" +
            "        float newY = (tc.x) * sin(theta) + (tc.y) * cos(theta) + centerPoint.y;\n" +
            "        tc = vec2(newX, newY);\n" +
            "        newTexCoord = tc / texSize;\n" +
            "    }\n" +
            "    return newTexCoord;\n" +
            "}\n\n" +
            "void main() {\n" +
            "    vec2 texCoord = v_textureCoordinates;\n\n" +
            "    if(alpha != 0.0){\n" +
            "        texCoord = setRotate(texCoord);\n" +
            "    }\n\n" +
            "    fragColor = texture(u_TextureUnit, texCoord);\n" +
            "    if (fuzzy == 1.0) {\n" +
            "        mediump vec3 sum = fragColor.rgb;\n" +
            "        // 计算偏移坐标的颜色值总和\n" +
            "        for (int i = 0; i < SHIFT_SIZE; i++) {\n" +
            "            sum += texture(u_TextureUnit, blurShiftCoordinates[i].xy).rgb;\n" +
            "            sum += texture(u_TextureUnit, blurShiftCoordinates[i].zw).rgb;\n" +
            "            sum += texture(u_TextureUnit, blurShiftCoordinates[i].xw).rgb;\n" +
            "            sum += texture(u_TextureUnit, blurShiftCoordinates[i].zy).rgb;\n" +
            "        }\n" +
            "        // 求出平均值\n" +
            "        fragColor = vec4(sum * 1.0 / float(4 * SHIFT_SIZE + 1), fragColor.a);\n" +
            "    }\n\n" +
            "    if (fragColor.a < 0.2) discard;\n" +
            "}";

    /**
     * Same placement as the scale vertex shader, without the blur offsets.
     */
    public static String WINDOW_VERTEX_SHADER = "#version 300 es\n" +
            "layout(location = 0) in vec4 a_Position;\n" +
            "layout(location = 1) in vec2 a_textureCoordinates;\n" +
            "uniform mat4 u_Matrix;\n" +
            "uniform float z;\n" +
            "uniform float x;\n" +
            "uniform float y;\n" +
            "uniform float sx;\n" +
            "uniform float sy;\n\n" +
            "out vec2 v_textureCoordinates;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = u_Matrix * vec4((x + sx * a_Position.x), y + (sy * a_Position.y), z + a_Position.z, a_Position.w);\n" +
            "    v_textureCoordinates = a_textureCoordinates;\n" +
            "}";

    /**
     * Samples the texture unchanged and discards texels with alpha below 0.3, a stricter cut than
     * the 0.2 used by the scale fragment shader.
     */
    public static String WINDOW_FRAGMENT_SHADER = "#version 300 es\n\n" +
            "precision mediump float;\n\n" +
            "uniform sampler2D u_TextureUnit;\n" +
            "in vec2 v_textureCoordinates;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    fragColor = texture(u_TextureUnit, v_textureCoordinates);\n" +
            "    if (fragColor.a < 0.3) discard;\n" +
            "}";
}
