/*
 * Runs the clock sketch end to end. A shell script stands in for the serial board and creates
 * COM3, and System.out is copied into a buffer. Tests then post mouse and key events to the sketch
 * and write text to the script's stdin, polling the sketch's fields, its log file and the console
 * until the expected effect shows. All tests share one sketch, so fields such as digital, fon and
 * trigger carry over from one test to the next.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Runs the sketch as its main does, under a display, with stubs/sensor.sh as COM3 in target/. */
class ClockTest {
  /**
   * Tests write text to this script's stdin through send, and the sketch is expected to read it
   * from COM3.
   */
  static Process sensor;
  static clock sketch = new clock();
  static ByteArrayOutputStream console = new ByteArrayOutputStream();

  @BeforeAll
  static void start() throws Exception {
    sensor = startSensor(Path.of("."));
    PrintStream out = System.out;
    // Each byte goes both to the real stdout and to the buffer; the lock matters because the
    // sketch thread writes while the test thread reads through console().
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        out.write(b);
        synchronized (console) { console.write(b); }
      }
    }, true));
    PApplet.runSketch(new String[] {"clock"}, sketch);
    // Two frames give setup time to finish before any test reads the sketch's fields.
    waitFor(() -> sketch.frameCount > 2);
  }

  @AfterAll
  static void stop() {
    sketch.dispose();
    sensor.destroy();
  }

  static Process startSensor(Path dir) throws Exception {
    // A COM3 left from an earlier run would satisfy the wait below before the new script is up.
    Files.deleteIfExists(dir.resolve("COM3"));
    // The script path is resolved against the JVM's working directory, not against dir, which only
    // sets where the script runs.
    Process p = new ProcessBuilder("sh", Path.of("../stubs/sensor.sh").toAbsolutePath().toString()).directory(dir.toFile()).start();
    waitFor(() -> Files.exists(dir.resolve("COM3")));
    return p;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 1000 times at 20 ms, about 20 s in all; the check after the loop turns a timeout
    // into a failed assertion rather than a silent return.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  static void send(Process board, String text) throws Exception {
    board.getOutputStream().write(text.getBytes());
    board.getOutputStream().flush();
  }

  static Path logFile() {
    return Path.of("log" + sketch.startStamp + ".txt");
  }

  static String log() throws Exception {
    return Files.readString(logFile());
  }

  static String console() {
    synchronized (console) { return console.toString(StandardCharsets.UTF_8); }
  }

  static void nextFrames() throws InterruptedException {
    int frame = sketch.frameCount;
    // Waits for two more frames, so that an event posted just before has been handled and a full
    // draw has run after it.
    waitFor(() -> sketch.frameCount > frame + 1);
  }

  static void click(int x, int y) throws InterruptedException {
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, x, y, PApplet.LEFT, 1));
    nextFrames();
  }

  static void press(char key, BooleanSupplier effect) throws InterruptedException {
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key));
    waitFor(effect);
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.RELEASE, 0, key, key));
    // Waiting for the release keeps the next press from finding the key still held.
    waitFor(() -> !sketch.keyPressed);
  }

  @Test
  void startOpensPortAndCreatesLog() throws Exception {
    assertTrue(sketch.myPort.port.isOpened());
    assertTrue(sketch.startStamp.matches("\\d{10}"));
    assertTrue(Files.exists(logFile()));
    assertTrue(console().contains(LocalDate.now().toString()));
    assertEquals(1050, sketch.img3.width);
  }

  @Test
  void serialLineSetsReadingsAndMeters() throws Exception {
    send(sensor, "745.3 23.5\n");
    // The test expects pressure truncated to 745 and temperature scaled by ten to 235.
    waitFor(() -> sketch.newSensorReading == 745 && sketch.newSensorReading1 == 235);
    assertEquals(745.3f, sketch.internalPressure);
    assertEquals(23.5f, sketch.internalTemperature);
    assertTrue(console().contains("745.3 23.5"));
    // A line holding one number and an empty line come before a valid line; only the final values
    // are awaited.
    send(sensor, "23.5\n\n746.5 24.5\n");
    waitFor(() -> sketch.internalPressure == 746.5f && sketch.internalTemperature == 24.5f);
  }

  @Test
  void lineInTwoPiecesIsTakenWhole() throws Exception {
    send(sensor, "7");
    // The pause makes the "7" arrive on its own, so the sketch must join it with the rest of the
    // line.
    Thread.sleep(300);
    send(sensor, "50.1 21.5\n");
    waitFor(() -> sketch.internalPressure == 750.1f && sketch.internalTemperature == 21.5f);
    assertEquals("750.1 21.5\n", sketch.myString);
  }

  @Test
  void keysSwitchFacesAndReset() throws Exception {
    press('c', () -> !sketch.digital);
    press('a', () -> sketch.digital);
    press('r', () -> console().contains("Reset"));
    assertFalse(sketch.reset);
  }

  @Test
  void buttonsSwitchFaceBackgroundAndSave() throws Exception {
    boolean digital = sketch.digital;
    // The button at x 15 toggles digital, and the asserts below show it also steps fon 2, 3, 0.
    click(15, 10);
    assertEquals(!digital, sketch.digital);
    click(15, 10);
    // The button at x 48 toggles trigger: false here, true again at the next click there.
    click(48, 10);
    assertFalse(sketch.trigger);
    sketch.fon = 2;
    click(15, 10);
    assertEquals(3, sketch.fon);
    click(15, 10);
    assertEquals(0, sketch.fon);
    click(48, 10);
    assertTrue(sketch.trigger);
    // digital was toggled four times, so it is back to its starting value.
    assertEquals(digital, sketch.digital);
    send(sensor, "748.5 28.5\n");
    waitFor(() -> sketch.internalPressure == 748.5f);
    // The button at x 80 should append an HH:MM:SS line with the current readings to the log.
    click(80, 10);
    assertTrue(log().matches("(?s).*\\d\\d:\\d\\d:\\d\\d 748\\.5 28\\.5\n.*"));
  }

  @Test
  void clickOutsideButtonsDoesNothing() throws Exception {
    String log = log();
    boolean digital = sketch.digital;
    // One point is below the buttons and one is right of them; trigger is expected to still be
    // true from the shared sketch's state.
    click(15, 40);
    click(100, 10);
    assertEquals(digital, sketch.digital);
    assertTrue(sketch.trigger);
    assertEquals(log, log());
  }

  @Test
  void backgroundFollowsHourOfDay() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    int[][] hourToBackground = {{7, 0}, {8, 1}, {11, 1}, {12, 2}, {18, 2}, {19, 3}};
    try {
      for (int[] c : hourToBackground) {
        // Offset in the range -12..11 that makes local time show the wanted hour; with UTC at 20
        // and a target of 7: floorMod(7-20+12, 24) - 12 = 11, giving GMT+11:00.
        int offset = Math.floorMod(c[0] - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        // sketch.hour() follows the JVM default zone, so the wait confirms the change took before
        // frames are counted.
        waitFor(() -> sketch.hour() == c[0]);
        nextFrames();
        assertEquals(c[1], sketch.fon, "hour " + c[0]);
      }
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  void hourlyChimeIsLogged() throws Exception {
    Path dir = Files.createDirectories(Path.of("chime"));
    // Emptying the folder ensures that exactly one log file exists when the wait below succeeds.
    for (File f : dir.toFile().listFiles()) {
      f.delete();
    }
    Process board = startSensor(dir);
    // The sketch's clock runs from 10 s before the last hour's start: jssc's native loader fails under a clock set ahead.
    LocalTime now = LocalTime.now();
    // At 14:25:30 the shift is 25*60+30+10 = 1540 s, so the child JVM starts at 13:59:50 and
    // crosses 14:00:00 about 10 s later.
    Process chime = new ProcessBuilder("faketime", "-f", "-" + (now.getMinute() * 60 + now.getSecond() + 10), ProcessHandle.current().info().command().get(),
        "-cp", System.getProperty("java.class.path"), "clock").directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    try {
      waitFor(() -> dir.toFile().list((d, n) -> n.startsWith("log")).length == 1);
      // Characters 3 to 12 are the ten-digit stamp after the "log" prefix.
      String stamp = dir.toFile().list((d, n) -> n.startsWith("log"))[0].substring(3, 13);
      send(board, "748.5 28.5\n");
      Path log = dir.resolve("log" + stamp + ".txt");
      waitFor(() -> {
        try { return Files.readString(log).contains(stamp + " 748.5 28.5"); } catch (Exception e) { return false; }
      });
      // The expected log holds two entries carrying the reading sent above, each followed by an
      // empty line: the hour mark first, then the stamp line.
      assertEquals(String.format("%02d:00:00", now.getHour()) + " 748.5 28.5\n\n" + stamp + " 748.5 28.5\n\n", Files.readString(log));
    } finally {
      // Both child processes are stopped even when an assertion fails.
      chime.destroy();
      board.destroy();
    }
  }
}
