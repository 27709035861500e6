package net.beltaza.koth;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** A test that runs SKKoth on the stand-in server in a fresh folder. */
abstract class ServerTest {

    @TempDir
    File dir;
    Harness h;

    @AfterEach
    void stopServer() {
        if (h != null) h.stop();
    }
}
