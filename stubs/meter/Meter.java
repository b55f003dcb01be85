/*
 * Stand-in for the Meter library for Processing, which no registry here serves: only the members
 * clock.java calls. updateMeter draws a dial with plain Processing calls and tracks the extremes.
 */
package meter;

import processing.core.PApplet;

public class Meter {
  PApplet p;
  int x, y, meterWidth = 300;
  int minInput, maxInput = 255;
  float minScale, maxScale = 255;
  String title = "";
  String[] scaleLabels = {};
  int shortTics;
  boolean warnings = true, lastScaleLabel, digitalValue, maximumNeedle, minimumValue;
  float maximum = -Float.MAX_VALUE, minimum = Float.MAX_VALUE;

  public Meter(PApplet p, int x, int y) {
    this.p = p;
    this.x = x;
    this.y = y;
  }

  public void setMeterWidth(int w) { meterWidth = w; }
  public void setMinInputSignal(int v) { minInput = v; }
  public void setMaxInputSignal(int v) { maxInput = v; }
  public void setMinScaleValue(float v) { minScale = v; }
  public void setMaxScaleValue(float v) { maxScale = v; }
  public void setTitle(String t) { title = t; }
  public void setShortTicsBetweenLongTics(int n) { shortTics = n; }
  public void setDisplayWarningMessagesToOutput(boolean on) { warnings = on; }
  public void setDisplayLastScaleLabel(boolean on) { lastScaleLabel = on; }
  public void setScaleLabels(String[] labels) { scaleLabels = labels; }
  public void setDisplayDigitalMeterValue(boolean on) { digitalValue = on; }
  public void setDisplayMaximumNeedle(boolean on) { maximumNeedle = on; }
  public void setDisplayMinimumValue(boolean on) { minimumValue = on; }
  public void setMaximumValue(float v) { maximum = v; }
  public void setMinimumValue(float v) { minimum = v; }

  public void updateMeter(int input) {
    if (warnings && (input < minInput || input > maxInput)) {
      PApplet.println(title + ": input " + input + " is outside " + minInput + ".." + maxInput);
    }
    float value = PApplet.map(PApplet.constrain(input, minInput, maxInput), minInput, maxInput, minScale, maxScale);
    maximum = Math.max(maximum, value);
    minimum = Math.min(minimum, value);
    int h = meterWidth * 3 / 5;
    float cx = x + meterWidth / 2f, cy = y + h - 30, r = meterWidth * 0.4f;
    p.pushStyle();
    p.strokeWeight(2);
    p.stroke(0);
    p.fill(255);
    p.rect(x, y, meterWidth, h);
    p.fill(0);
    p.textAlign(PApplet.CENTER);
    p.textSize(14);
    p.text(title, cx, y + h - 8);
    int longTics = scaleLabels.length - 1, tics = longTics * (shortTics + 1);
    for (int i = 0; i <= tics; i++) {
      float a = angle(minScale + (maxScale - minScale) * i / tics);
      boolean isLong = i % (shortTics + 1) == 0;
      float len = isLong ? 15 : 7;
      p.line(cx + PApplet.cos(a) * r, cy + PApplet.sin(a) * r, cx + PApplet.cos(a) * (r - len), cy + PApplet.sin(a) * (r - len));
      if (isLong && (i < tics || lastScaleLabel)) {
        p.text(scaleLabels[i / (shortTics + 1)], cx + PApplet.cos(a) * (r + 14), cy + PApplet.sin(a) * (r + 14));
      }
    }
    if (maximumNeedle) {
      needle(maximum, p.color(0, 0, 255), cx, cy, r);
    }
    needle(value, p.color(255, 0, 0), cx, cy, r);
    if (digitalValue) {
      p.textAlign(PApplet.RIGHT);
      p.text(PApplet.nf(value, 0, 1), x + meterWidth - 8, y + h - 8);
    }
    if (minimumValue) {
      p.textAlign(PApplet.LEFT);
      p.text("Min " + PApplet.nf(minimum, 0, 1), x + 8, y + h - 8);
    }
    p.popStyle();
  }

  float angle(float value) {
    return PApplet.map(value, minScale, maxScale, PApplet.radians(200), PApplet.radians(340));
  }

  void needle(float value, int color, float cx, float cy, float r) {
    float a = angle(value);
    p.stroke(color);
    p.line(cx, cy, cx + PApplet.cos(a) * (r - 5), cy + PApplet.sin(a) * (r - 5));
  }
}
