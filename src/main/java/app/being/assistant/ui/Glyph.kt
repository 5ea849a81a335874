/*
 * Holds a fixed set of icons, each stored as an SVG path data string in d plus a fill flag.
 * Entries that leave out fill get false, so they are stroked. Only PHONE sets fill to true.
 * Callers pick an icon by its enum constant and read d and fill from it.
 */
package app.being.assistant.ui

// SVG path data for each glyph; [fill] marks the glyphs drawn filled instead of stroked.
enum class Glyph(val d: String, val fill: Boolean = false) {
    MENU("M4 7h16M4 12h16M4 17h16"),
    PLUS("M12 5v14M5 12h14"),
    MIC("M9 6.5a3 3 0 0 1 6 0v4.5a3 3 0 0 1-6 0zM5.5 11a6.5 6.5 0 0 0 13 0M12 17.5V21"),
    /**
     * Fill must be passed by name or after d because it has a default. Every other entry relies on
     * that default of false.
     */
    PHONE(
        "M6.6 10.8c1.4 2.8 3.8 5.1 6.6 6.6l2.2-2.2c.3-.3.7-.4 1-.2 1.1.4 2.3.6 3.6.6.6 0 1 .4 1 1V20c0 .6-.4 1-1 1-9.4 0-17-7.6-17-17 0-.6.4-1 1-1h3.5c.6 0 1 .4 1 1 0 1.3.2 2.5.6 3.6.1.3 0 .7-.2 1z",
        fill = true,
    ),
    UP("M12 19V5M6 11l6-6 6 6"),
    SUN("M12 8a4 4 0 1 0 0 8a4 4 0 1 0 0-8zM12 2.5v2M12 19.5v2M2.5 12h2M19.5 12h2M5.3 5.3l1.4 1.4M17.3 17.3l1.4 1.4M5.3 18.7l1.4-1.4M17.3 6.7l1.4-1.4"),
    MOON("M19.5 14.5A8 8 0 1 1 9.5 4.5a6.5 6.5 0 0 0 10 10z"),
    TRAY("M3.5 13.5l2.5-8h12l2.5 8v5h-17zM3.5 13.5h5l1 2.5h5l1-2.5h5"),
    SLIDERS("M4 7h9M17 7h3M4 17h3M11 17h9M15 5v4M9 15v4"),
    STACK("M12 3.5l8.5 4.5-8.5 4.5-8.5-4.5zM3.5 12.5l8.5 4.5 8.5-4.5M3.5 16.5l8.5 4.5 8.5-4.5"),
    DOC("M6 3h8l5 5v13H6zM14 3v5h5M9.5 13h6M9.5 17h6"),
    PAUSE("M9 6v12M15 6v12"),
    PENCIL("M4.5 19.5l1-4L16 5l3 3L8.5 18.5zM14 7l3 3"),
    CHEVRON("M9 6l6 6-6 6"),
    CHECK("M5 12.5l4.5 4.5L19 7.5"),
    CLOSE("M6.5 6.5l11 11M17.5 6.5l-11 11"),
    PHOTO("M4 5h16v14H4zM4 16l5-5 4 4 2-2 5 5M15.5 7.5a1.5 1.5 0 1 0 .01 0"),
    LOCK("M6 11h12v9H6zM8.5 11V8a3.5 3.5 0 0 1 7 0v3"),
    MIC_OFF("M4 4l16 16"),
}
