/*
 * Wraps a parent Graphics2D so that drawing can be redirected into a stack of offscreen layers
 * that are blended back with a BlendComposite. With no layer open, each drawing or state call goes
 * to the target graphics and is mirrored onto a base image through baseGraphics. setGraphics and
 * then setInitialInformation must run first to size and create that base image. addLayer pushes a
 * GraphicLayer whose graphics become the drawing surface, and paintLastLayer pops it, renders its
 * images and composites the result into the next layer, or into both target and base when it was
 * the last one. Copies from create share the base image, the update list and the uid, so they
 * compare equal to their original.
 */
package com.inet.shared.utils;

import com.inet.logging.LogManager;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.File;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * Implementation of a Graphics2D with layer feature.
 */
public class LayerGraphics2D extends Graphics2D {

  private final int maxBufferSize = 2048;

  /**
   * Parent graphics: receives drawing while no layer is open, the composited result of the last
   * layer, and every clip change.
   */
  private Graphics2D target;

  /**
   * Size of the base image in device pixels, scaled by the target transform in
   * setInitialInformation; each layer gets it as its bounds and drawLayer clips to it.
   */
  private Rectangle2D imgBounds;

  /**
   * Handed to applyMask as the transform applied before a layer's mask image is drawn.
   */
  private AffineTransform initialTransform = new AffineTransform();

  /**
   * Holds all created graphical layer, this application graphic does not have direct access.
   */
  private LinkedList<GraphicLayer> layers = new LinkedList<>();

  /**
   * The base image on which all application related paintings are drawn.
   */
  private BufferedImage baseImage;

  /**
   * A General Graphic which paints all application related paintings.
   * The base graphic has only the width and height from the application, but no extra buffer to extends.
   */
  private Graphics2D baseGraphics;

  /**
   * Stores all task which launched by an update, it will be update after every function call the will change anything.
   */
  private List<DrawUpdate> updates = new LinkedList<>();

  /**
   * Defines if this instance was initialized, can only do one time.
   */
  private boolean initialized = false;

  /**
   * Unique id of this instance, shared with its copies.
   */
  private double uid = Math.random();
  
  /**
   * Static, so shared by all instances; numbers the debug dump folders and only advances on the
   * AFTER dump of a step.
   */
  private static int debugStep = 0;
  
  /**
   * A debug trace line is dropped when the calling frame's text contains any of these substrings,
   * so getters, dispose and setRenderingHint calls are not logged.
   */
  private String[] skippedCallers = new String[]{"get", "dispose", "setRenderingHint"};

  /**
   * Returns the top level Graphics2D.
   *
   * @return Graphics2D
   * @throws UnsupportedOperationException if no target graphic is set
   */
  private Graphics2D currentGraphics() throws UnsupportedOperationException {
    // With no layer open the target is the surface; otherwise the top layer's graphics are, and
    // for a knockout layer each such call starts a new image in that layer.
    if (layers.isEmpty()) {
      if (target == null) {
        throw new UnsupportedOperationException("Target graphic not set!");
      }
      return target;
    }

    return layers.peekLast().getGraphics();
  }
  
  /**
   * Target first, then each layer from bottom to top; used so clip changes reach every level at
   * once.
   */
  private List<Graphics2D> allGraphics() {
    List<Graphics2D> all = new ArrayList<>();
    all.add(target);
    for(GraphicLayer layer: layers) {
      all.add(layer.getGraphics());
    }
    return all;
  }

  /**
   * Defines the current target
   * @param g2d the layered graphic needs an parent graphic
   */
  public void setGraphics(Graphics2D g2d) {
    // Must be set before setInitialInformation, because the base image size is scaled by this
    // graphics' transform.
    this.target = g2d;
  }
  
  public Graphics2D getRootGraphics() {
    return target;
  }

  /**
   * Mark this instance as initialized and has the minimal info to work correctly.
   *
   * @param imgBound               Image size/position from base image, this has an impact for every layer
   * @param initialTransformation the transformation before for base image
   */
  public void setInitialInformation(Rectangle2D imgBound, AffineTransform initialTransformation) throws UnsupportedOperationException {
    // The base image is created only here, so a second call would replace it under open layers;
    // the flag rejects it.
    if (this.initialized) {
      throw new UnsupportedOperationException("Layergraphic can only on time initalize");
    }
    if (imgBound == null) {
      throw new UnsupportedOperationException("Image size can not be null!");
    }
    
    // Get size of target graphic from transformation
    if (target != null) {
      // Only the scale components are used and made positive: bounds 100x50 with a target scale of
      // 2 and -2 give 200x100, while x and y stay unchanged.
      imgBound = new Rectangle2D.Double(imgBound.getX(), imgBound.getY(), Math.abs(imgBound.getWidth() * target.getTransform().getScaleX()), Math.abs(imgBound.getHeight() * target.getTransform().getScaleY()));
    }

    this.imgBounds = imgBound;
    this.initialTransform = initialTransformation;

    // Needs imgBounds assigned on the line before, since createImage reads it.
    this.baseImage = createImage();
    this.initialized = true;

    // In debug mode a first DrawUpdate logs each operation; frame 3 is normally the public method
    // that called fireUpdates, after getStackTrace, update and fireUpdates.
    if(BlendComposite.ISDEBUG) {
      updates.add(new DrawUpdate() {
        int count = 0;

        @Override
        public void update() {
          String currentDrawing = Thread.currentThread().getStackTrace()[3].toString();
          for(String skip: skippedCallers) {
            if(currentDrawing.contains(skip)) {
              return;
            }
          }
          LogManager.getApplicationLogger().debug((count++) + ". Zeichnung " + currentDrawing);
        }
      });
    }

    // Until this point baseGraphics is null, so earlier drawing calls reach only the target.
    this.baseGraphics = this.baseImage.createGraphics();
    if (BlendComposite.ISDEBUG) {
      LogManager.getApplicationLogger().error(this + " create LayerGraphics " + imgBound);
    }
    fireUpdates();
  }

  /**
   * Return the number of open layers.
   */
  public int getNumOfLayers() {
    return layers.size();
  }

  /**
   * Create a new layer, which will paint on top of it.
   *
   * @param isKnockout knockout mode of the layer
   * @param isIsolate isolated mode of the layer
   * @param blendComposite composite to paint the layer with
   */
  public void addLayer(boolean isKnockout, boolean isIsolate, BlendComposite blendComposite) {
    // currentGraphics is read before the new layer is added, so the layer's parent is the previous
    // top or the target, and its backdrop is the base image.
    GraphicLayer newLayer = new GraphicLayer(baseImage, blendComposite, currentGraphics(), imgBounds, isKnockout, isIsolate);
    layers.add(newLayer);
    // Registered so the layer is part of the update list while it is open; paintLastLayer removes
    // it again.
    updates.add(newLayer);
    fireUpdates();
  }

  /**
   * Call every {@code @DrawUpdate} after a call on this graphics.
   */
  private void fireUpdates() {
    for (DrawUpdate update : updates) {
      update.update();
    }
  }

  /**
   * Paint the top layer into the next graphic level.
   *
   * @throws IllegalStateException if no layer exists
   */
  public void paintLastLayer() throws IllegalStateException {
    if (layers.isEmpty()) {
      throw new IllegalStateException("No more layer exist!");
    }
    
     debugDump(debugStep + "", "PRE");
    
    // The popped layer leaves the stack before currentGraphics is used, so the next line addresses
    // the level below it.
    GraphicLayer topLayer = layers.pollLast();
    updates.remove(topLayer);

    // Transform, font, colors, stroke and hints carry down so drawing continues below with the
    // same state; composite and clip are not copied.
    copyState(topLayer.getGraphics(), currentGraphics());
    topLayer.getGraphics().dispose();

    // Only when the stack is now empty does drawing go to baseGraphics again, so it needs the same
    // state as the target.
    if (layers.isEmpty()) {
      copyState(topLayer.getGraphics(), baseGraphics);
    }

    if (BlendComposite.ISDEBUG) {
      LogManager.getApplicationLogger().error(indent(getNumOfLayers() + 1) + this + "\tDrawLayer " + (getNumOfLayers() + 1) + " " + topLayer.getBlendComposite());

    }

    // The last layer is rendered once and drawn into both the target and the base image, keeping
    // the base a mirror of the target; otherwise it is blended into the new top layer.
    if (layers.isEmpty()) {
      BufferedImage renderedLayer = topLayer.render();
      paintLastLayer(target, renderedLayer, topLayer.getBlendComposite());
      paintLastLayer(baseGraphics, renderedLayer, topLayer.getBlendComposite());
    } else {
      layers.peekLast().drawLayer(topLayer);
    }
    
    debugDump(debugStep++ + "", "AFTER");

    fireUpdates();
  }
  
   /**
    * Active only in debug mode: writes the base image, the composed state and, per layer, its
    * render, backdrop and mask as PNG files into one folder per step; an IOException is logged and
    * swallowed.
    */
   private void debugDump(String step, String type) {
    if (BlendComposite.ISDEBUG) {
      try {
        LogManager.getApplicationLogger().error("DEBUGOUTPUT => " + step + type);
        File dir = new File("D:\\tmp\\blender\\test\\" + step + "\\");
        dir.mkdirs();
        ImageIO.write(baseImage, "png", new File(dir, type + "_0_Basis.png"));
        ImageIO.write(getCurrentState(), "png", new File(dir, type + "_0_Gesamt.png"));
        for (GraphicLayer l : layers) {
          int index = layers.indexOf(l) + 1;
          ImageIO.write(l.render(), "png", new File(dir, type + "_" + index + "_" + l.getBlendComposite().getMode().name() + ".png"));
          ImageIO.write(l.getBlendComposite().getBackdrop(), "png", new File(dir, type + "_" + index + "_backdrop.png"));
          if (l.getBlendComposite().getMask() != null) {
            ImageIO.write(l.getBlendComposite().getMask(), "png", new File(dir, type + "_" + index + "_smask.png"));
          }
        }
      } catch (IOException ex) {
        LogManager.getApplicationLogger().error("DEBUGOUT ERROR");
      }
    }
  }
  
  /**
   * The inverse of the target transform cancels it, so the device-sized layer image lands at
   * device pixel 0,0; if the transform cannot be inverted it stays as is. Only the transform is
   * restored afterwards, so the composite remains set on the target.
   */
  public void paintLastLayer(Graphics2D target, BufferedImage bufferedImage, BlendComposite composite) throws IllegalStateException {
    AffineTransform t = target.getTransform();
    try {
      target.transform(t.createInverse());
    } catch (NoninvertibleTransformException ex) {
    }
    target.setComposite(composite);
    target.drawImage(bufferedImage, 0, 0, null);
    target.setTransform(t);
  }

  /**
   * Return a indent string for some layer index in a nice format.
   *
   * @param layers number of tabs
   * @return String
   */
  private String indent(int layers) {
    // Builds one tab per level; zero or a negative count gives an empty string.
    String indent = "";
    for (int i = 0; i < layers; i++) {
      indent += "\t";
    }
    return indent;
  }

  /**
   * Return the current bottom layer image.
   * @return {@link BufferedImage} 
   */
  public BufferedImage getBaseLayer() {
    // The live image is returned, so drawing on it changes the base for later blends.
    return baseImage;
  }

  /**
   * Returns the preview of the current state.
   * @return {@link BufferedImage} currentImage
   */
  public BufferedImage getCurrentState() {
    // Builds a fresh ARGB image: the base first, then each open layer's render with its blend
    // composite, bottom to top, all drawn onto that same image rather than into each other.
    BufferedImage state = new BufferedImage(baseImage.getWidth(), baseImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D stateGraphic = state.createGraphics();
    stateGraphic.drawImage(baseImage, 0, 0, null);
    for (GraphicLayer layer : this.layers) {
      stateGraphic.setComposite(layer.getBlendComposite());
      stateGraphic.drawImage(layer.render(), 0, 0, null);
    }
    stateGraphic.dispose();
    return state;
  }

  /**
   * Compare by uid, so a copy equals its original.
   * @param o
   * @return boolean equals
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LayerGraphics2D that = (LayerGraphics2D) o;
    // Identity is the random uid alone, so an instance from create equals its original and any
    // other copy.
    return Objects.equals(uid, that.uid);
  }

  /** 
   * The new hash of a {@link LayerGraphics2D} depends only for it uid. 
   */
  @Override
  public int hashCode() {
    // Hashes the same uid that equals compares, keeping both consistent for copies.
    return Objects.hash(uid);
  }

  @Override
  public String toString() {
    // Used in the debug log lines to tell instances apart; copies print the same number.
    return this.hashCode() + "";
  }

  /* Forward all calls to the current graphics and, without layers, to the base graphics too */
  @Override
  public void draw(Shape s) {
    // Before setInitialInformation baseGraphics is null and only the target draws. While a layer
    // is open the base is left alone and receives the content only when the last layer is painted.
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.draw(s);
    currentGraphics().draw(s);
    fireUpdates();
  }

  @Override
  public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawImage(img, xform, obs);
    // The return value comes from the current surface; the base call's result is ignored.
    boolean result = currentGraphics().drawImage(img, xform, obs);
    fireUpdates();
    return result;
  }

  @Override
  public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawImage(img, op, x, y);
    currentGraphics().drawImage(img, op, x, y);
    fireUpdates();
  }

  @Override
  public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawRenderedImage(img, xform);
    currentGraphics().drawRenderedImage(img, xform);
    fireUpdates();
  }

  @Override
  public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawRenderableImage(img, xform);
    currentGraphics().drawRenderableImage(img, xform);
    fireUpdates();
  }

  @Override
  public void drawString(String str, int x, int y) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawString(str, x, y);
    currentGraphics().drawString(str, x, y);
    fireUpdates();
  }

  @Override
  public void drawString(String str, float x, float y) {
    // In debug mode text drawing is bracketed by PRE and AFTER dumps of all images, and the step
    // counter advances once.
    debugDump(debugStep + "", "PRE");
    if(BlendComposite.ISDEBUG) {
      LogManager.getApplicationLogger().error("Draw String => " + this.currentGraphics().getComposite() + "\ttext = " + str);
    }
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawString(str, x, y);
    currentGraphics().drawString(str, x, y);
    debugDump(debugStep++ + "", "AFTER");
    fireUpdates();
  }

  @Override
  public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawString(iterator, x, y);
    currentGraphics().drawString(iterator, x, y);
    fireUpdates();
  }

  @Override
  public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawImage(img, x, y, observer);
    boolean result = currentGraphics().drawImage(img, x, y, observer);
    fireUpdates();
    return result;
  }

  @Override
  public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawImage(img, x, y, width, height, observer);
    boolean result = currentGraphics().drawImage(img, x, y, width, height, observer);
    fireUpdates();
    return result;
  }

  @Override
  public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawImage(img, x, y, bgcolor, observer);
    boolean result = currentGraphics().drawImage(img, x, y, bgcolor, observer);
    fireUpdates();
    return result;
  }

  @Override
  public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawImage(img, x, y, width, height, bgcolor, observer);
    boolean result = currentGraphics().drawImage(img, x, y, width, height, bgcolor, observer);
    fireUpdates();
    return result;
  }

  @Override
  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    boolean result = currentGraphics().drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    fireUpdates();
    return result;
  }

  @Override
  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    boolean result = currentGraphics().drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    fireUpdates();
    return result;
  }

  @Override
  public void dispose() {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.dispose();
    // With layers open only the top layer's graphics are disposed; the target and base stay
    // usable.
    currentGraphics().dispose();
    fireUpdates();
  }

  @Override
  public void drawString(AttributedCharacterIterator iterator, float x, float y) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawString(iterator, x, y);
    currentGraphics().drawString(iterator, x, y);
    fireUpdates();
  }

  @Override
  public void drawGlyphVector(GlyphVector g, float x, float y) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawGlyphVector(g, x, y);
    currentGraphics().drawGlyphVector(g, x, y);
    fireUpdates();
  }

  @Override
  public void fill(Shape s) {
    // Debug mode logs composite, shape bounds, transform and clip of the current surface and dumps
    // images before and after the fill.
    debugDump(debugStep + "", "PRE");
    if (BlendComposite.ISDEBUG) {
      LogManager.getApplicationLogger().error("Fill Shape => " + this.currentGraphics().getComposite() + "\tbounds = " + s.getBounds2D() + 
              "\ttrans = " + this.currentGraphics().getTransform() + 
              "\tclip = " + this.currentGraphics().getClipBounds());
    }
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.fill(s);
    currentGraphics().fill(s);
    fireUpdates();
    debugDump(debugStep++ + "", "AFTER");
  }

  @Override
  public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.hit(rect, s, onStroke);
    fireUpdates();
    // The answer is computed by the current surface, with its transform and clip.
    return currentGraphics().hit(rect, s, onStroke);
  }

  @Override
  public GraphicsConfiguration getDeviceConfiguration() {
    // Read-only calls also fire the updates, so the debug logger sees them unless filtered.
    fireUpdates();
    return currentGraphics().getDeviceConfiguration();
  }

  @Override
  public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setRenderingHint(hintKey, hintValue);
    currentGraphics().setRenderingHint(hintKey, hintValue);
    fireUpdates();
  }

  @Override
  public Object getRenderingHint(RenderingHints.Key hintKey) {
    fireUpdates();
    return currentGraphics().getRenderingHint(hintKey);
  }

  @Override
  public void addRenderingHints(Map<?, ?> hints) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.addRenderingHints(hints);
    currentGraphics().addRenderingHints(hints);
    fireUpdates();
  }

  @Override
  public RenderingHints getRenderingHints() {
    fireUpdates();
    return currentGraphics().getRenderingHints();
  }

  @Override
  public void setRenderingHints(Map<?, ?> hints) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setRenderingHints(hints);
    currentGraphics().setRenderingHints(hints);
    fireUpdates();
  }

  @Override
  public Graphics create() {
    fireUpdates();

    // The target must be set, as it is cloned here. The copy gets cloned graphics for the target,
    // every layer and the base, but shares the base image and the update list, so layers it adds
    // are registered in the original's list too.
    LayerGraphics2D copy = new LayerGraphics2D();
    copy.target = (Graphics2D) target.create();
    copy.imgBounds = imgBounds;
    copy.initialTransform = initialTransform;
    for (GraphicLayer layer : this.layers) {
      // Each copied layer shares its image objects with the original layer, so drawing through the
      // copy lands in the same layer images.
      copy.layers.add(layer.copy());
    }
    for (GraphicLayer layer : copy.layers) {
      layer.graphics = (Graphics2D) layer.graphics.create();
    }
    copy.baseImage = this.baseImage;
    if(this.baseGraphics != null) copy.baseGraphics = (Graphics2D) this.baseGraphics.create();
    copy.updates = updates;
    copy.initialized = initialized;
    copy.uid = uid;
    return copy;
  }

  @Override
  public void translate(int x, int y) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.translate(x, y);
    currentGraphics().translate(x, y);
    fireUpdates();
  }

  @Override
  public Color getColor() {
    fireUpdates();
    return currentGraphics().getColor();
  }

  @Override
  public void setColor(Color c) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setColor(c);
    currentGraphics().setColor(c);
    fireUpdates();
  }

  @Override
  public void setPaintMode() {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setPaintMode();
    currentGraphics().setPaintMode();
    fireUpdates();
  }

  @Override
  public void setXORMode(Color c1) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setXORMode(c1);
    currentGraphics().setXORMode(c1);
    fireUpdates();
  }

  @Override
  public Font getFont() {
    fireUpdates();
    return currentGraphics().getFont();
  }

  @Override
  public void setFont(Font font) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setFont(font);
    currentGraphics().setFont(font);
    fireUpdates();
  }

  @Override
  public FontMetrics getFontMetrics(Font f) {
    fireUpdates();
    return currentGraphics().getFontMetrics(f);
  }

  @Override
  public Rectangle getClipBounds() {
    fireUpdates();
    return currentGraphics().getClipBounds();
  }

  @Override
  public void clipRect(int x, int y, int width, int height) {
    // Unlike other setters, clip changes reach the target and every open layer at once, whether
    // layers are open or not, so the levels keep matching clips.
    for(Graphics2D g: allGraphics()) {
      g.clipRect(x, y, width, height);
    }
    fireUpdates();
  }

  @Override
  public void setClip(int x, int y, int width, int height) {
    for(Graphics2D g: allGraphics()) {
      g.setClip(x, y, width, height);
    }
    fireUpdates();
  }

  @Override
  public Shape getClip() {
    fireUpdates();
    return currentGraphics().getClip();
  }

  @Override
  public void setClip(Shape clip) {
    for(Graphics2D g: allGraphics()) {
      g.setClip(clip);
    }
    fireUpdates();
  }

  @Override
  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.copyArea(x, y, width, height, dx, dy);
    currentGraphics().copyArea(x, y, width, height, dx, dy);
    fireUpdates();
  }

  @Override
  public void drawLine(int x1, int y1, int x2, int y2) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawLine(x1, y1, x2, y2);
    currentGraphics().drawLine(x1, y1, x2, y2);
    fireUpdates();
  }

  @Override
  public void fillRect(int x, int y, int width, int height) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.fillRect(x, y, width, height);
    currentGraphics().fillRect(x, y, width, height);
    fireUpdates();
  }

  @Override
  public void clearRect(int x, int y, int width, int height) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.clearRect(x, y, width, height);
    currentGraphics().clearRect(x, y, width, height);
    fireUpdates();
  }

  @Override
  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    currentGraphics().drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    fireUpdates();
  }

  @Override
  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    currentGraphics().fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    fireUpdates();
  }

  @Override
  public void drawOval(int x, int y, int width, int height) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawOval(x, y, width, height);
    currentGraphics().drawOval(x, y, width, height);
    fireUpdates();
  }

  @Override
  public void fillOval(int x, int y, int width, int height) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.fillOval(x, y, width, height);
    currentGraphics().fillOval(x, y, width, height);
    fireUpdates();
  }

  @Override
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawArc(x, y, width, height, startAngle, arcAngle);
    currentGraphics().drawArc(x, y, width, height, startAngle, arcAngle);
    fireUpdates();
  }

  @Override
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
    currentGraphics().fillArc(x, y, width, height, startAngle, arcAngle);
    fireUpdates();
  }

  @Override
  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawPolyline(xPoints, yPoints, nPoints);
    currentGraphics().drawPolyline(xPoints, yPoints, nPoints);
    fireUpdates();
  }

  @Override
  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.drawPolygon(xPoints, yPoints, nPoints);
    currentGraphics().drawPolygon(xPoints, yPoints, nPoints);
    fireUpdates();
  }

  @Override
  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.fillPolygon(xPoints, yPoints, nPoints);
    currentGraphics().fillPolygon(xPoints, yPoints, nPoints);
    fireUpdates();
  }

  @Override
  public void translate(double tx, double ty) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.translate(tx, ty);
    currentGraphics().translate(tx, ty);
    fireUpdates();
  }

  @Override
  public void rotate(double theta) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.rotate(theta);
    currentGraphics().rotate(theta);
    fireUpdates();
  }

  @Override
  public void rotate(double theta, double x, double y) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.rotate(theta, x, y);
    currentGraphics().rotate(theta, x, y);
    fireUpdates();
  }

  @Override
  public void scale(double sx, double sy) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.scale(sx, sy);
    currentGraphics().scale(sx, sy);
    fireUpdates();
  }

  @Override
  public void shear(double shx, double shy) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.shear(shx, shy);
    currentGraphics().shear(shx, shy);
    fireUpdates();
  }

  @Override
  public void transform(AffineTransform Tx) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.transform(Tx);
    currentGraphics().transform(Tx);
    fireUpdates();
  }

  @Override
  public AffineTransform getTransform() {
    fireUpdates();
    return currentGraphics().getTransform();
  }

  @Override
  public void setTransform(AffineTransform Tx) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setTransform(Tx);
    currentGraphics().setTransform(Tx);
    fireUpdates();
  }

  @Override
  public Paint getPaint() {
    fireUpdates();
    return currentGraphics().getPaint();
  }

  @Override
  public void setPaint(Paint paint) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setPaint(paint);
    currentGraphics().setPaint(paint);
    fireUpdates();
  }

  @Override
  public Composite getComposite() {
    fireUpdates();
    return currentGraphics().getComposite();
  }

  @Override
  public void setComposite(Composite comp) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setComposite(comp);
    // With a layer open the composite goes through setLayerComposite, which first gives a
    // BlendComposite the layer's backdrop to blend against.
    if (layers.peekLast() == null) {
      currentGraphics().setComposite(comp);
    } else {
      layers.peekLast().setLayerComposite(comp);
    }
    fireUpdates();
  }

  @Override
  public Color getBackground() {
    fireUpdates();
    return currentGraphics().getBackground();
  }

  @Override
  public void setBackground(Color color) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setBackground(color);
    currentGraphics().setBackground(color);
    fireUpdates();
  }

  @Override
  public Stroke getStroke() {
    fireUpdates();
    return currentGraphics().getStroke();
  }

  @Override
  public void setStroke(Stroke s) {
    if (layers.isEmpty() && this.baseGraphics != null) this.baseGraphics.setStroke(s);
    currentGraphics().setStroke(s);
    fireUpdates();
  }

  @Override
  public void clip(Shape s) {
    for(Graphics2D g: allGraphics()) {
      g.clip(s);
    }
    fireUpdates();
  }

  @Override
  public FontRenderContext getFontRenderContext() {
    fireUpdates();
    return currentGraphics().getFontRenderContext();
  }

  public BufferedImage createImage() {
    // Sizes are rounded up, so bounds of 200.4 by 99.1 give a 201 by 100 image.
    return new BufferedImage((int) Math.ceil(imgBounds.getWidth()), (int) Math.ceil(imgBounds.getHeight()), BufferedImage.TYPE_INT_ARGB);
  }

  /**
   * Copy all states from the source graphics to the target graphics.
   *
   * @param src copy status from src
   * @param dest and paste it to dest
   */
  private static void copyState(Graphics2D src, Graphics2D dest) {
    // Composite and clip are not part of the copied state.
    dest.setTransform(src.getTransform());
    dest.setFont(src.getFont());
    dest.setColor(src.getColor());
    // setColor also replaces the paint, so the paint is set afterwards to keep a source paint such
    // as a gradient that differs from the color.
    dest.setPaint(src.getPaint());
    if (src.getBackground() != null) {
      dest.setBackground(src.getBackground());
    }
    dest.setStroke(src.getStroke());
    dest.setRenderingHints(src.getRenderingHints());
  }

  /**
   * Create the mask bufferedImage.
   *
   * @param blendComposite composite holding the mask
   * @param size size of the mask image
   * @param target graphics whose state is copied
   * @param preTransformation transformation applied before drawing the mask
   */
  private static void applyMask(BlendComposite blendComposite, Rectangle2D size, Graphics2D target, AffineTransform preTransformation) {
    // The mask image is drawn into a new image with the given graphics' state plus the
    // pre-transformation, and that image is stored back through setMaskImage. Sizes are rounded,
    // so a width of 100.5 gives 101 and 100.4 gives 100.
    if (blendComposite.getMask() != null) {
      BufferedImage maskLayer = new BufferedImage((int) Math.round(size.getWidth()), (int) Math.round(size.getHeight()), BufferedImage.TYPE_INT_ARGB);
      Graphics2D maskGraphics = maskLayer.createGraphics();
      copyState(target, maskGraphics);
      maskGraphics.transform(preTransformation);
      maskGraphics.drawImage(blendComposite.getMask(), 0, 0, null);
      maskGraphics.dispose();
      BufferedImage mask = new BufferedImage((int) Math.round(size.getWidth()), (int) Math.round(size.getHeight()), BufferedImage.TYPE_INT_ARGB);
      Graphics2D translateGraphics = mask.createGraphics();
      translateGraphics.setColor(Color.WHITE);
      translateGraphics.fillRect(0, 0, mask.getWidth(), mask.getHeight());
      translateGraphics.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.ADDALPHA));
      translateGraphics.drawImage(blendComposite.getMask(), 0, 0, null);
      translateGraphics.dispose();
      blendComposite.setMaskImage(maskLayer);
    }
  }

  /**
   * Interface will be called after every call on the layered graphics.
   */
  public interface DrawUpdate {

    /**
     * Run by fireUpdates after each operation, in the order of registration.
     */
    public void update();

  }

  /**
   * Representation of a new layer information.
   */
  private class GraphicLayer implements DrawUpdate {

    /**
     * The image bounds handed in at creation; only shown by toString and passed on by copy.
     */
    private final Rectangle2D bounds;
    private final boolean knockout;
    private final boolean isolate;
    /**
     * What the layer blends against: the live base image, or for an isolated layer a white image
     * of the same size.
     */
    private BufferedImage backdrop;
    /**
     * The layer's current drawing surface; a knockout layer replaces it on each getGraphics call.
     */
    private Graphics2D graphics;
    /**
     * All graphics which belong to the layer itself and sublayers.
     */
    private LinkedList<BufferedImage> images = new LinkedList<>();
    private HashMap<BufferedImage, GraphicLayer> childLayers = new HashMap<>();
    private BlendComposite composite;
    /**
     * State source for the first graphics of a non-knockout layer.
     */
    private Graphics2D parentGraphics;

    public BlendComposite getBlendComposite() {
      // The backdrop is set again on every call, so the composite always blends against this
      // layer's backdrop.
      this.composite.setBackdrop(backdrop);
      return composite;
    }
    
    /**
     * Sets only the fixed fields; copy assigns graphics, backdrop, images and composite itself.
     */
    private GraphicLayer(Rectangle2D bounds, boolean knockout, boolean isolate) {
      this.bounds = bounds;
      this.knockout = knockout;
      this.isolate = isolate;
      
    }

    GraphicLayer(BufferedImage backdrop, BlendComposite composite, Graphics2D graphics, Rectangle2D bounds, boolean knockout, boolean isolate) {
      this(bounds, knockout, isolate);

      this.parentGraphics = graphics;
      // A non-isolated layer shares the base image, so content later drawn into the base is
      // visible through its backdrop.
      this.backdrop = isolate ? createWhiteImage(backdrop.getWidth(), backdrop.getHeight()) : backdrop;
      this.composite = composite;

      if (BlendComposite.ISDEBUG) {
        // The layer is not yet on the stack here, so currentGraphics still names the parent level.
        LogManager.getApplicationLogger().error(indent(getNumOfLayers() + 1) + LayerGraphics2D.this + "\tCreate Layer " + (getNumOfLayers() + 1) + " " + this + "\ttrans = " + currentGraphics().getTransform());
      }
      if (composite.getMask() != null) {
        // Uses the parent's current state and the outer initial transform to place the mask.
        applyMask(composite, bounds, currentGraphics(), initialTransform);
      }
    }

    /**
     * Create a new graphics for specific viewport.
     * The viewport can change by knockout mode.
     *
     * @return Graphics2D
     */
    private Graphics2D newGraphics() {
      // Each new image is sized like the backdrop and appended, so render stacks it above all
      // earlier ones.
      BufferedImage img = new BufferedImage(backdrop.getWidth(), backdrop.getHeight(), BufferedImage.TYPE_INT_ARGB);
      images.add(img);
      return img.createGraphics();
    }

    private BufferedImage createWhiteImage(int width, int height) {
      BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = img.createGraphics();
      g2d.setColor(Color.WHITE);
      g2d.fillRect(0, 0, width, height);
      return img;
    }

    /**
     * Draw all components together and create a new image
     *
     * @return BufferedImge
     */
    public BufferedImage render() {
      // Starts transparent and stacks every image in order with the default composite.
      BufferedImage image = new BufferedImage(backdrop.getWidth(), backdrop.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = image.createGraphics();

      for (BufferedImage img : images) {
        GraphicLayer imgLayer = childLayers.get(img);
        Composite previous = g2d.getComposite();
        // An image belonging to a child layer is drawn with that layer's blend composite, and in
        // knockout mode it is first re-rendered against this layer's backdrop.
        if (imgLayer != null) {
          g2d.setComposite(imgLayer.getBlendComposite());
          if (this.knockout) {
            imgLayer.backdrop = this.backdrop;
            img = imgLayer.render();
          }
        }
        g2d.drawImage(img, 0, 0, null);
        g2d.setComposite(previous);
      }

      g2d.dispose();
      // Restores this layer's backdrop on its composite, which child rendering may have changed.
      composite.setBackdrop(backdrop);
      return image;
    }

    /**
     * The backdrop and the layer's render are drawn onto one image, giving a blend mode the pixels
     * already beneath and inside the layer.
     */
    private BufferedImage renderOnBackdrop() {
      BufferedImage forDrawing = new BufferedImage(backdrop.getWidth(), backdrop.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = forDrawing.createGraphics();
      g2d.drawImage(backdrop, 0, 0, null);
      g2d.drawImage(render(), 0, 0, null);
      return forDrawing;
    }

    /**
     * Return the current graphics for this layer.
     *
     * @return Graphics2D
     */
    public Graphics2D getGraphics() {
      // Knockout: each call starts a new image and graphics and carries state and composite over,
      // so every operation, getters included, lands on its own image; three fills give three
      // images.
      if (this.knockout) {
        Graphics2D old = graphics;
        graphics = newGraphics();
        if (old != null) {
          copyState(old, graphics);
          graphics.setComposite(old.getComposite());
        }
      } else {
        // Non-knockout: one image and graphics, created on first use with the parent's state.
        if (graphics == null) {
          graphics = newGraphics();
          copyState(parentGraphics, graphics);
        }
        // For a blend mode other than NORMAL the backdrop is rebuilt on each access, so a new
        // drawing blends against what the layer already holds.
        if (this.graphics.getComposite() instanceof BlendComposite) {
          BlendComposite composite = (BlendComposite) this.graphics.getComposite();
          if (composite.getMode() != BlendComposite.BlendingMode.NORMAL) {
            composite.setBackdrop(renderOnBackdrop());
          }
        }
      }

      return graphics;
    }

    /**
     * Paint the top layer into the specific layer given as parameter.
     *
     * @param topLayer layer to paint into this layer
     */
    public void drawLayer(GraphicLayer topLayer) {
      // Rendered before getGraphics, since for a knockout parent that call starts a new image that
      // then receives the child.
      BufferedImage image = topLayer.render();

      Graphics2D gfx = getGraphics();

      Shape oldClip = gfx.getClip();

      // Applying the inverse and later t again leaves the transform at t, while the image is drawn
      // in device space at 0,0, clipped to imgBounds there. The child's composite remains set
      // afterwards.
      AffineTransform t = gfx.getTransform();
      try {
        gfx.transform(t.createInverse());
      } catch (NoninvertibleTransformException ex) {
        LogManager.getApplicationLogger().error(ex);
      }
      gfx.setClip(imgBounds);
      gfx.setComposite(topLayer.getBlendComposite());
      gfx.drawImage(image, 0, 0, null);
      gfx.transform(t);
      gfx.setClip(oldClip);
    }

    public GraphicLayer copy() {
      GraphicLayer layer = new GraphicLayer(this.bounds, this.knockout, this.isolate);
      // getGraphics runs here, so copying a knockout layer adds a new image to this layer first.
      layer.graphics = (Graphics2D) getGraphics().create();
      layer.backdrop = this.backdrop;
      // New lists with the same image objects, so the copy and the original draw into shared
      // images.
      layer.images = new LinkedList<>(this.images);
      layer.childLayers = new HashMap<>(this.childLayers);
      layer.composite = this.composite;
      return layer;
    }

    @Override
    public void update() {
    }

    public void setLayerComposite(Composite composite) {
      // A BlendComposite gets this layer's backdrop before being set on the current graphics,
      // which for knockout is a fresh surface.
      if (composite instanceof BlendComposite) {
        ((BlendComposite) composite).setBackdrop(backdrop);
      }
      this.getGraphics().setComposite(composite);
    }

    @Override
    public String toString() {
      // Calls getGraphics, so printing a knockout layer adds an image to it.
      return "GraphicLayer{"
              + "imgBounds=" + bounds
              + ", knockout=" + knockout
              + ", isolate=" + isolate
              + ", composite=" + composite
              + ", transformation=" + getGraphics().getTransform()
              + '}';
    }
  }
}
