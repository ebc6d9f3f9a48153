package ch.landazo.btswitch.phone;

/** Stand-in for list gestures: row menus, wheels, seek bars, dragging rows, the system's image pick, played by the start console. */
class Gestures implements ConsolePart {
    @Override
    public Boolean command(StartConsole console, String name, String arg) {
        return null;
    }
}
