/*
 * Stand-in for the Processing Sound library's SoundFile, which no registry here serves: only the
 * members clock.java calls. It reads the file through the sketch and plays it with javax.sound.sampled.
 */
package processing.sound;

import java.io.BufferedInputStream;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import processing.core.PApplet;

public class SoundFile {
  Clip clip;

  public SoundFile(PApplet parent, String path) {
    try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(parent.createInput(path)))) {
      clip = AudioSystem.getClip();
      clip.open(in);
    } catch (Exception e) {
      throw new RuntimeException("Could not load " + path, e);
    }
  }

  public void play(float amp) {
    if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
      ((FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN)).setValue(20 * (float) Math.log10(amp));
    }
    clip.stop();
    clip.setFramePosition(0);
    clip.start();
  }
}
