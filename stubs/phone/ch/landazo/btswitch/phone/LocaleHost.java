package ch.landazo.btswitch.phone;

/** Stand-in for the Locale/Tasker host app, played by the start console. */
class LocaleHost implements ConsolePart {
    @Override
    public Boolean command(StartConsole console, String name, String arg) {
        return null;
    }
}
