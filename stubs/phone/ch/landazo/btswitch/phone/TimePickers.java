package ch.landazo.btswitch.phone;

/** Stand-in for the time picker dialog, played by the start console. */
class TimePickers implements ConsolePart {
    @Override
    public Boolean command(StartConsole console, String name, String arg) {
        return null;
    }
}
