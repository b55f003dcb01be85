/*
 * Stand-in for the ControlP5 library, which no registry here serves: only the members clock.java
 * calls. It draws its buttons after each frame, and a click inside a button calls the sketch's
 * method of the button's name.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {
  PApplet sketch;
  List<Button> buttons = new ArrayList<>();

  public ControlP5(PApplet sketch) {
    this.sketch = sketch;
    sketch.registerMethod("draw", this);
    sketch.registerMethod("mouseEvent", this);
  }

  public Button addButton(String name) {
    Button button = new Button(name);
    buttons.add(button);
    return button;
  }

  public void draw() {
    sketch.pushStyle();
    sketch.strokeWeight(1);
    sketch.textSize(9);
    for (Button b : buttons) {
      sketch.stroke(255);
      sketch.fill(0, 45, 90);
      sketch.rect(b.x, b.y, b.w, b.h);
      sketch.fill(255);
      sketch.text(b.name, b.x + 3, b.y + b.h - 5);
    }
    sketch.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    if (e.getAction() != MouseEvent.CLICK) {
      return;
    }
    for (Button b : buttons) {
      if (e.getX() >= b.x && e.getX() < b.x + b.w && e.getY() >= b.y && e.getY() < b.y + b.h) {
        try {
          sketch.getClass().getMethod(b.name).invoke(sketch);
        } catch (ReflectiveOperationException ex) {
          throw new RuntimeException(ex);
        }
      }
    }
  }
}
