/*
 * Reads pressure and temperature lines from a serial port, shows them on two needle meters beside
 * a digital or analog clock, and appends readings to a text log. setup opens COM3 at 9600 baud,
 * configures the meters, loads images and sound, adds three ControlP5 buttons and creates a log
 * file named from the start time. Each draw frame drains the serial input into internalPressure
 * and internalTemperature, paints the background chosen by fon, draws the clock, logs at the top
 * of each hour and feeds both meters. Buttons and keys only flip the shared flags digital,
 * trigger, reset and fon, which the next frame acts on.
 */
import controlP5.ControlP5;

import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import meter.Meter;

import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;
import processing.sound.SoundFile;

public class clock extends PApplet{
/**
 * Pressure meter; its input and scale both run 700 to 800, so readings are shown unscaled.
 */
Meter am;
/**
 * Temperature meter; its input runs 0 to 400 but its scale 0 to 40, so draw feeds it tenths of a
 * degree.
 */
Meter an;
int ss;    
int mm;
int hh; 
int v; 
int vv;
int pozX;
int pozY;
float internalPressure;
float internalTemperature;
/**
 * Last line read from the serial port; SAVE and the hourly log write it as received.
 */
String myString = null;
Serial myPort;   
int newSensorReading;          
int newSensorReading1;
int i = 0; 
boolean reset = false;
boolean digital = true;
/**
 * Background index 0 to 3: 0 is plain dark blue and 1 to 3 each show one loaded image. It is set
 * by backgroundByTime, or stepped by BTN in manual mode and wrapped at 4 in draw.
 */
int fon = 0;
int Y_AXIS = 1;
int X_AXIS = 2;
int b1, b2, c1, c2;
PImage img1;
PImage img2;
PImage img3;
SoundFile sample;
/**
 * One-shot guard for the hourly log: draw sets it to 2 after logging and back to 1 in any other
 * second, so the many frames within that second log only once.
 */
int atime = 1;
int cx, cy;
float secondsRadius;
float minutesRadius;
float hoursRadius;
float clockDiameter;
ControlP5 cp5;
/**
 * When true the background follows the hour; when false fon is stepped by hand.
 */
boolean trigger = true;
PrintWriter fileoutput;
String[] dateAndTime;
String startStamp;

public void setup(){ 
  pozX = 90;  
  pozY = 105;   
  internalPressure = 705.0f;
  internalTemperature = 3.0f;
  b1 = color(255);
  b2 = color(150);
  c1 = color(204, 102, 0);
  c2 = color(0, 102, 153);
  myPort = new Serial(this, "COM3", 9600);
  myPort.clear();
  // The line read here is dropped, so nothing received before the meters exist is shown or logged.
  myString = myPort.readStringUntil( 10 );
  myString = null;       
  am = new Meter(this,355,45);
  am.setMeterWidth(300);
  am.setMinInputSignal(700);
  am.setMaxInputSignal(800);
  am.setMinScaleValue(700);   
  am.setMaxScaleValue(800);    
  am.setTitle("Pressure");
  am.setShortTicsBetweenLongTics(0);
  am.setDisplayWarningMessagesToOutput(false);
  am.setDisplayLastScaleLabel(true);
  String[] scaleLabels = {"700", "725", "750", "775", "800"};    
  am.setScaleLabels(scaleLabels);
  am.setDisplayDigitalMeterValue(true);
  am.setDisplayMaximumNeedle(true);
  an = new Meter(this,700,45);
  an.setMeterWidth(300);
  an.setMinInputSignal(0);
  an.setMaxInputSignal(400);
  an.setMinScaleValue(0);
  an.setMaxScaleValue(40);     
  an.setTitle("Temperature");
  an.setShortTicsBetweenLongTics(0);
  an.setDisplayWarningMessagesToOutput(false);
  an.setDisplayLastScaleLabel(true);
  String[] scaleLabelsAA = {"0", "5", "10", "15", "20","25","30","35","40"};    
  an.setScaleLabels(scaleLabelsAA);
  an.setDisplayMinimumValue(true);
  an.setDisplayDigitalMeterValue(true);
  an.setDisplayMaximumNeedle(true);
  img1 = loadImage("imagemon.jpg");
  img2 = loadImage("imageran.jpg");
  img3 = loadImage("image03.jpg");
  sample = new SoundFile(this, "1.aif");
  // width and height are the 1050 by 300 from settings, so radius is 150, giving hands of 108, 90
  // and 75 pixels, a 270-pixel face and a centre at 175, 150.
  int radius = min(width, height) / 2;
  secondsRadius = radius * 0.72f;
  minutesRadius = radius * 0.60f;
  hoursRadius = radius * 0.50f;
  clockDiameter = radius * 1.8f;
  cx = width / 6;
  cy = height / 2; 
  cp5 = new ControlP5(this);
  cp5.addButton("BTN").setPosition(1,1).setSize(30, 18);
  cp5.addButton("BTN2").setPosition(33,1).setSize(30, 18);
  cp5.addButton("SAVE").setPosition(65,1).setSize(30, 18);
  LocalDateTime now = LocalDateTime.now();
  String isoDateTime = now.format(DateTimeFormatter.ISO_DATE_TIME);
  // ISO_DATE_TIME text is date, 'T', time, so index 0 is yyyy-MM-dd and index 1 starts with
  // HH:mm:ss; the fixed substrings rely on those positions.
  String[] dateAndTime = isoDateTime.split("T");
  String time = dateAndTime[1].substring(0, 8);
  String hourDigits = dateAndTime[1].substring(0, 2);
  String minuteDigits = dateAndTime[1].substring(3, 5);
  String secondDigits = dateAndTime[1].substring(6, 8);
  String monthDigits = dateAndTime[0].substring(5, 7);
  String dayDigits = dateAndTime[0].substring(8, 10);
  // Ten digits: month, day, hour, minute, second; a start at 14:05:09 ends in 140509. It names the
  // log file and tags each hourly entry.
  startStamp = monthDigits + dayDigits + hourDigits + minuteDigits + secondDigits;
  println("Текущяя дата: " + dateAndTime[0]);
  println("Текущее время: " + time);
  fileoutput = createWriter("log" + startStamp + ".txt");
}

public void draw(){ 
  // Drains every waiting line each frame so the meters get the newest reading instead of lagging
  // behind the buffer.
  while (myPort.available() > 0) {
    myString = myPort.readStringUntil( 10 );
    if (myString != null) {
      println(myString);
      // Each serial line holds at least two whitespace-separated numbers: pressure first, then
      // temperature. A shorter line, such as a partial first one, leaves the readings as they were.
      String[] q = splitTokens(myString);
      if (q.length >= 2) {
        internalPressure = parseFloat(q[0]);            
        internalTemperature = parseFloat(q[1]);
      }
    }
  }
  if(trigger == true){
    backgroundByTime();  
  }else{
    // In manual mode fon only changes through BTN, so it wraps here once it passes 3.
    if(fon >= 4){
      fon = 0;
      background(2.0f, 3.0f, 128.0f);
    }  
  }    
  if(fon == 2){            
    background(102.0f, 153.0f, 255.0f);        
    image(img3, 0, 0);
  } else if (fon == 0)
  {
    background(2.0f, 3.0f, 128.0f);
  } else if (fon == 3)
  {
      image(img1, 0, 0);
  } else if (fon == 1)
  {      
      image(img2, 0, 0);        
  }
  if(digital == true){
    timeText();
  }  else {
    timeAnalog();
  } 
  // Fires at minute 0, second 0 of each hour. SAVE writes a time-stamped line, then a second line
  // tagged with startStamp follows.
  if(minute() == 0 && second() == 0){              
    if(atime == 1){              
      sample.play(1.0f);
      atime++;
      SAVE();              
      fileoutput.print(startStamp);
      fileoutput.print(" ");
      fileoutput.println(myString);
      fileoutput.flush();      
    }
  } else 
  {
    atime = 1;
  }  
  // Upper band fades c1 to c2 top to bottom; lower band fades c2 to c1 left to right.
  setGradient(370, 30, 615.0f, 80, c1, c2, Y_AXIS);
  setGradient(370, 160, 615.0f, 80, c2, c1, X_AXIS);
  // keyPressed stays true while a key is held, so these flags are set on every frame of the press.
  if(keyPressed){
    println("key");
    if (key == 'r'){
      reset = true;
    } else if (key == 'a'){
      digital = true;
    } else if (key == 'c')
    {
      digital = false;
    }
  } 
  // Clears the recorded highs and lows of both meters, then drops the flag so this happens once
  // per request.
  if (reset){       ///reset high and low values
    println("Reset");        
    am.setMaximumValue(-1.0f);       
    am.setMinimumValue(0.1f);
    an.setMaximumValue(-1.0f);       
    an.setMinimumValue(0.1f);
    reset = false;
  }
  newSensorReading = (int)internalPressure;
  // Scaled by ten to fit the temperature meter's 0 to 400 input; the cast truncates, so 23.47
  // becomes 234 and reads as 23.4.
  newSensorReading1 = (int)(internalTemperature*10);        
  am.updateMeter(newSensorReading);
  an.updateMeter(newSensorReading1); 
  delay(10);
}

// Chooses the background by time of day
public void backgroundByTime(){   
  // Hours 0 to 7 give 0, 8 to 11 give 1, 12 to 18 give 2 and 19 to 23 give 3; hour 8 passes the
  // first two tests, but the later one wins.
  if(hour()<=8){      
    fon = 0;      
  }
  if(hour()>=8 && hour() < 12){      
    fon = 1;      
  }
  if(hour()>=12 && hour() < 19){          
    fon = 2;
  }
  if(hour() >= 19){          
    fon = 3;
  }  
}

/**
  * Setting a gradient on a rectangle. 
  * -------------------------------------------------------------------
  * param: x, y, width, height, c1, c2, axis
  */
public void setGradient(int x, int y, float w, float h, int c1, int c2, int axis ) {
  noFill();  
  if (axis == Y_AXIS) {  // Top to bottom gradient
    for (int i = y; i <= y+h; i++) {
      // One line per pixel row from y to y+h inclusive; with y 30 and h 80, row 70 gets the
      // halfway colour.
      float inter = map(i, y, y+h, 0, 1);
      int c = lerpColor(c1, c2, inter);
      stroke(c);
      line(x, i, x+w, i);
    }
  }  
  else if (axis == X_AXIS) {  // Left to right gradient
    for (int i = x; i <= x+w; i++) {
      // Same interpolation, one vertical line per column.
      float inter = map(i, x, x+w, 0, 1);
      int c = lerpColor(c1, c2, inter);
      stroke(c);
      line(i, y, i, y+h);
    }
  }
}

/**
 * Draws two overlapping translucent ellipses, then time, date, temperature and pressure as text at
 * fixed offsets from pozX, pozY.
 */
public void timeText() {  
  textSize(45);
  int s = second();
  int m = minute();
  int h = hour();
  int d = day();
  int mt = month();
  int y = year();  
  fill(0.0f, 0.0f, 2.0f);
  strokeWeight(1);
  stroke(0);
  fill(122.0f, 93.0f, 215.0f, 140.0f);
  ellipse(190, 152, 258, 230);
  fill(152.0f, 123.0f, 255.0f, 140.0f);
  ellipse(176, 143, 268, 240);
  fill(0.0f, 10.0f, 50.0f);     
  // Each value is split into tens and units so a leading zero appears and each digit sits in a
  // fixed 20-pixel slot; hour 9 prints 0 then 9.
  String v = String.valueOf(h % 10);
  String vv = String.valueOf(h / 10);
  text(vv, pozX, pozY);
  text(v, pozX + 20, pozY);  
  text(":", pozX + 40, pozY); 
  v = String.valueOf(m % 10);
  vv = String.valueOf(m / 10);
  text(vv, pozX + 50, pozY);
  text(v, pozX + 70, pozY);  
  text(":", pozX + 90, pozY); 
  v = String.valueOf(s%10);
  vv = String.valueOf(s/10);
  text(vv, pozX + 100, pozY);
  text(v, pozX + 120, pozY);  
  v = String.valueOf(d % 10);
  vv = String.valueOf(d / 10);
  text(vv, pozX, pozY+40);
  text(v, pozX + 20, pozY+40);  
  text(".", pozX + 40, pozY+40); 
  v = String.valueOf(mt % 10);
  vv = String.valueOf(mt / 10);
  text(vv, pozX + 50, pozY+40);
  text(v, pozX + 70, pozY+40);  
  text(".", pozX + 90, pozY+40);  
  v = String.valueOf(y);  
  text(v, pozX + 100, pozY+40);  
  text(internalTemperature, pozX+15, pozY+80);
  text("C", pozX+155, pozY+80);  
  text(internalPressure, pozX-5, pozY+120);
}

/**
 * Draws the analog face at cx, cy with three hands and tick points.
 */
public void timeAnalog() {  
  fill(80.0f, 0.0f, 80.0f, 140.0f);
  noStroke();
  ellipse(cx, cy, clockDiameter, clockDiameter); 
  // Angle 0 points right and y grows downward, so subtracting HALF_PI puts zero at the top with
  // angles running clockwise.
  float s = map(second(), 0, 60, 0, TWO_PI) - HALF_PI; 
  float m = map(minute() + norm(second(), 0, 60), 0, 60, 0, TWO_PI) - HALF_PI; 
  // Maps 24 hours onto two turns, a 12-hour dial: 15:30 gives 15.5/12 = 1.29 turns, a hand 105
  // degrees clockwise from the top.
  float h = map(hour() + norm(minute(), 0, 60), 0, 24, 0, TWO_PI * 2) - HALF_PI; 
  stroke(255);
  strokeWeight(1);
  line(cx, cy, cx + cos(s) * secondsRadius, cy + sin(s) * secondsRadius);
  strokeWeight(2);
  line(cx, cy, cx + cos(m) * minutesRadius, cy + sin(m) * minutesRadius);
  strokeWeight(4);
  line(cx, cy, cx + cos(h) * hoursRadius, cy + sin(h) * hoursRadius);
  strokeWeight(2);
  beginShape(POINTS);

  // One point every 6 degrees, 60 in all, on the second-hand radius.
  for (int a = 0; a < 360; a+=6) {
    float angle = radians(a);
    float x = cx + cos(angle) * secondsRadius;
    float y = cy + sin(angle) * secondsRadius;
    vertex(x, y);
  }

  endShape();
}

/**
 * ControlP5 calls this by the button name; in automatic mode it swaps digital and analog, in
 * manual mode it steps to the next background.
 */
public void BTN() {
  println("clic1");
  if(trigger == true){
    digital = !digital;
  }
  else{
    fon++;
  }  
};

/**
 * Switches between hour-driven and manual background.
 */
public void BTN2() {
  println("clic2");
  trigger = !trigger;
};

/**
 * Appends HH:mm:ss, a space and the last serial line, then flushes so the entry reaches the file
 * at once.
 */
public void SAVE() {
  println("clic3");  
  LocalDateTime now = LocalDateTime.now();
  String isoDateTime = now.format(DateTimeFormatter.ISO_DATE_TIME);
  String[] dateAndTime = isoDateTime.split("T");
  String time = dateAndTime[1].substring(0, 8);
  println(time);  
  fileoutput.print(time);
  fileoutput.print(" ");
  fileoutput.println(myString);
  fileoutput.flush();  
};
  public void settings() {  size(1050, 300); }
  /**
   * Launches the sketch by class name, with any command-line arguments after it.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "clock" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
