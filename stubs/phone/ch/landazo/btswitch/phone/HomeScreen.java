package ch.landazo.btswitch.phone;

/** Stand-in for the home screen that places widgets and presses their buttons, played by the start console. */
class HomeScreen implements ConsolePart {
    @Override
    public Boolean command(StartConsole console, String name, String arg) {
        return null;
    }
}
