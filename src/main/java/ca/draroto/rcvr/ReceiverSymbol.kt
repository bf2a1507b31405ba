/*
 * Defines each icon as path commands on a grid of about 24 units, using coordinates from 2 to 22.
 * M moves, L draws a line, H and V draw horizontal and vertical lines, Q draws a quadratic curve,
 * A draws an arc and Z closes a shape.
 */
package ca.draroto.rcvr

/**
 * The filled flag is false by default and true only for StarFill, Play and Pause.
 */
enum class ReceiverSymbol(val commands: String, val filled: Boolean = false) {
    Menu("M4 5 H20 Q21 5 21 6 V18 Q21 19 20 19 H4 Q3 19 3 18 V6 Q3 5 4 5 Z M10 5 V19 M6 8 H7 M6 11 H7 M6 14 H7"),
    Guide("M3 5 H21 V19 H3 Z M7 9 H7.1 M7 12 H7.1 M7 15 H7.1 M10 9 H17 M10 12 H17 M10 15 H17"),
    Film("M3 5 H21 V19 H3 Z M10 9 L15 12 L10 15 Z"),
    Settings("M12 8 A4 4 0 1 0 12 16 A4 4 0 1 0 12 8 M10 3 H14 L15 6 L18 7 L21 6 L22 9 L20 12 L22 15 L21 18 L18 17 L15 18 L14 21 H10 L9 18 L6 17 L3 18 L2 15 L4 12 L2 9 L3 6 L6 7 L9 6 Z"),
    Filter("M3 6 H21 M6 11 H18 M9 16 H15"),
    Back("M15 5 L8 12 L15 19"),
    Next("M9 5 L16 12 L9 19"),
    /**
     * Each full circle is drawn as two half-circle arcs, from top to bottom and back again.
     */
    Clock("M12 3 A9 9 0 1 0 12 21 A9 9 0 1 0 12 3 M12 7 V12 H8"),
    Calendar("M4 5 H20 V20 H4 Z M4 9 H20 M8 3 V6 M16 3 V6 M8 13 H9 M12 13 H13 M16 13 H17 M8 16 H9 M12 16 H13"),
    Expand("M4 9 V4 H9 M4 4 L10 10 M20 15 V20 H15 M20 20 L14 14"),
    Star("M12 3 L14.6 8.8 L21 9.5 L16.2 13.9 L17.6 20 L12 16.8 L6.4 20 L7.8 13.9 L3 9.5 L9.4 8.8 Z"),
    /**
     * This path is the same as Star's, so the two differ only in the filled flag.
     */
    StarFill("M12 3 L14.6 8.8 L21 9.5 L16.2 13.9 L17.6 20 L12 16.8 L6.4 20 L7.8 13.9 L3 9.5 L9.4 8.8 Z", true),
    Play("M6 3 L21 12 L6 21 Z", true),
    Pause("M6 4 H10 V20 H6 Z M14 4 H18 V20 H14 Z", true),
    Restart("M5 5 V19 M19 5 L8 12 L19 19 Z"),
    Search("M10.5 4 A6.5 6.5 0 1 0 10.5 17 A6.5 6.5 0 1 0 10.5 4 M15.2 15.2 L21 21"),
    Download("M12 3 A9 9 0 1 0 12 21 A9 9 0 1 0 12 3 M12 7 V16 M8 12 L12 16 L16 12"),
    Arrow("M5 19 L19 5 M9 5 H19 V15"),
    Server("M4 4 H20 V10 H4 Z M4 14 H20 V20 H4 Z M7 7 H8 M7 17 H8 M16 7 H17 M16 17 H17"),
    Sliders("M3 6 H10 M14 6 H21 M10 3 V9 M3 12 H15 M19 12 H21 M15 9 V15 M3 18 H6 M10 18 H21 M6 15 V21"),
    Cloud("M7 19 H18 A4 4 0 0 0 18 11 H17 A6 6 0 0 0 6 10 A4.5 4.5 0 0 0 7 19"),
    Subtitles("M3 5 H21 V17 H12 L8 21 V17 H3 Z M7 10 H10 M14 10 H17 M7 13 H17"),
    Plus("M12 3 A9 9 0 1 0 12 21 A9 9 0 1 0 12 3 M12 7 V17 M7 12 H17"),
    Live("M12 11 A1 1 0 1 0 12 13 A1 1 0 1 0 12 11 M8 8 A6 6 0 0 0 8 16 M16 8 A6 6 0 0 1 16 16 M5 5 A10 10 0 0 0 5 19 M19 5 A10 10 0 0 1 19 19");
}
