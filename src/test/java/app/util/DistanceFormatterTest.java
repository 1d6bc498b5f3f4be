package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DistanceFormatterTest {

    @Test
    public void metresUnderOneKilometreElseKilometresWithOneDecimal() {
        assertEquals("850m", DistanceFormatter.format(850.4f, "km", "m"));
        assertEquals("1.0km", DistanceFormatter.format(999.6f, "km", "m"));
        assertEquals("12.3km", DistanceFormatter.format(12345f, "km", "m"));
    }
}
