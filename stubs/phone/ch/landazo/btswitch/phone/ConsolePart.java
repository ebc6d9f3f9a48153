package ch.landazo.btswitch.phone;

/** A part of the phone that the start console plays, with console commands of its own. */
interface ConsolePart {
    /** Called once before the launcher starts. */
    default void start(StartConsole console) throws Exception {
    }

    /** Prints what the part shows after each step (before the screen). */
    default void print(StartConsole console) {
    }

    /** Runs the command if it is this part's: true to print the screen again; null when not this part's. */
    Boolean command(StartConsole console, String name, String arg) throws Exception;
}
