package com.pelnenix.view.util;

/**
 * Keys of the style values a themeable view keeps. The view maps its styleable attribute
 * indices to these keys; StyleManager stores the resource id found for each key.
 */
public class StyleConstants {
    /** Background colour resource. */
    public static final int BACKGROUND = 1;
    /** Image (drawable) resource. */
    public static final int IMAGE_KEY = 2;
    /** Text colour resource. */
    public static final int TEXT_COLOR = 3;
}
