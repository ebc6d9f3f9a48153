package ch.landazo.btswitch.models.timer;

/**
 * The days of the week, Monday first. The value is the day's index in a timer's seven
 * activeWeekdays bytes.
 */
public enum Weekday {
    MONDAY(0),
    TUESDAY(1),
    WEDNESDAY(2),
    THURSDAY(3),
    FRIDAY(4),
    SATURDAY(5),
    SUNDAY(6);

    private final int value;

    Weekday(int value) {
        this.value = value;
    }

    /**
     * This equals ordinal(). Reordering the constants or changing a value makes a day read another
     * day's byte.
     */
    public int getValue() {
        return value;
    }
}
