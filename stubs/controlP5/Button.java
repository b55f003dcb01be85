/* Stand-in for the ControlP5 library's button: its name, place and size. */
package controlP5;

public class Button {
  String name;
  float x, y, w, h;

  Button(String name) {
    this.name = name;
  }

  public Button setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return this;
  }

  public Button setSize(int w, int h) {
    this.w = w;
    this.h = h;
    return this;
  }
}
