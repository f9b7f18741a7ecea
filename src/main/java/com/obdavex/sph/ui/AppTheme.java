/*
 * Shared colors and fonts for the Swing interface, held as constants in a class that cannot be
 * instantiated.
 */
package com.obdavex.sph.ui;

import java.awt.Color;
import java.awt.Font;

/** 界面配色与字体。 */
public final class AppTheme {

    public static final Color BG = new Color(0xF5F6F8);
    public static final Color PRIMARY = new Color(0x07C160);

    public static final Font TITLE = new Font(Font.DIALOG, Font.BOLD, 20);
    public static final Font BODY = new Font(Font.DIALOG, Font.PLAIN, 14);

    private AppTheme() {
    }
}
