package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void freshStartShowsTheGatesTransports() throws Exception {
        start(true);
        ContactListScreen2 services = (ContactListScreen2) waitFor(ContactListScreen2.class, null);
        await("rows", () -> services.size() == 4);
        indexOf(services, "ICQ");
    }
}
