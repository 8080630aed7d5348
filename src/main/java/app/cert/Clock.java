package app.cert;

import java.util.Date;

/**
* The global source of information about current time. A {@link Clock2}
* implementation found by the {@link ServiceLocator} is used in place of the
* system clock.
*/
public final class Clock {

    /**
    * The implementation of the current time clock.
    */
    private static final Clock2 source;

    static {
        Clock2 clock = (Clock2) ServiceLocator.findService(Clock2.class);
        source = (clock != null) ? clock : System::currentTimeMillis;
    }

    /**
    * Returns the current time as a {@code long} value. The value is the number
    * of milliseconds since January 1, 1970, 00:00:00 GMT.
    *
    * @return  the difference, measured in milliseconds, between the current
    *          time and the midnight, January 1, 1970 UTC.
    */
    public static long currentMillis() {
        return source.getMillis();
    }

    /**
    * Returns the current time as a {@code Date} value.
    *
    * @return  the current time.
    */
    public static Date now() {
        return new Date(source.getMillis());
    }

}
