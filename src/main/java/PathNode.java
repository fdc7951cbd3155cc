/*
 * Keeps a level's track as static chains of nodes: after clearPages, create records each loaded
 * node and linkNodes resolves parent ids, sets segment end points and page boxes, then drops the
 * load list so only pages keep chains reachable. locate moves a position along a chain, handing
 * leftover distance to the parent node, and with accumulateTravel feeds the shared travelled
 * counter. After resetColors, advance turns that progress into a blend of two palettes and a
 * cycling row index, which draw uses to paint straight nodes as lines or anti-aliased blocks mixed
 * into pixels read from the screen, and arcs as quarter rings. pickNode finds the nearest segment
 * a probe line crosses.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

// Node of the level's track: a page groups a chain of segments and arcs.
public final class PathNode implements Drawable {
   /**
    * Identifier that other nodes name as their parentId and that findPageIndex matches; ids should
    * be unique, since linkNodes takes the first match.
    */
   public int nodeId;
   /**
    * kind is 210 for a page and 211 for a segment; left/top is the loaded start point,
    * right/bottom is filled by linkNodes (a segment's end, a page's box corner), and flags is a
    * bit set read by isArc, isSolid, locate and draw.
    */
   private int kind, left, top, right, bottom, flags;
   /**
    * Raw parent id from fields[4]; only linkNodes reads it.
    */
   private int parentId;
   /**
    * Next node along the chain, which locate and draw follow; a page's parent is the first node of
    * its chain, and null ends a chain.
    */
   private PathNode parent;
   /**
    * Counts the slots create has filled; loops over pages stop at the first null slot instead of
    * using this count.
    */
   private static int pageCount = 0;
   /**
    * Fixed table of 64 page slots, emptied by clearPages.
    */
   private static PathNode[] pages = new PathNode[64];
   /**
    * Load-time list of every created node, allocated with 500 slots on the first create and set
    * back to null by linkNodes.
    */
   private static PathNode[] nodes = null;
   private static int nodeCount = 0;
   /**
    * Reused by pickNode for the probe line's box and each page's box, so picking allocates
    * nothing; pickNode calls must not overlap.
    */
   private static int[] boundsScratch = new int[4], lineScratch = new int[4];
   /**
    * Distance that locate maps to a full turn around an arc.
    */
   private static int trackLength = 160 * GameScreen.unitScale;
   /**
    * travelled sums the distance moved (locate may reduce it again); totalLength is the level
    * length given to resetColors, and advance uses their ratio as progress.
    */
   private static int travelled = 0, totalLength = 0;
   /**
    * Node and position set by setFocus, from which accumulateTravel measures.
    */
   private static PathNode focusNode = null;
   private static int focusX = 0, focusY = 0;
   /**
    * Arc center, in the same units as left/top; create fills it only for kind 211.
    */
   private int centerX = 0, centerY = 0;

   /**
    * Starting palette: three rows of seven packed colors, each row mirrored around its middle
    * entry, copied into blendedColors by resetColors.
    */
   private static final int[][] baseColors =
     {
       {-11293185, -8919041, -2885633, -1180417,
        -2885633, -8919041, -11293185},
       {-14708225, -11804929, -4000513, -1245953,
        -4000513, -11804929, -14708225},
       {-16754177, -16724737, -6099201, -1245953,
        -6099201, -16724737, -16754177},
     };
   /**
    * Palette that advance blends toward as progress nears its end; same shape as baseColors.
    */
   private static final int[][] shadeColors =
     {
       {-56832, -37546, -28546, -15688,
        -28546, -37546, -56832},
       {-39860, -26232, -20060, -11059,
        -20060, -26232, -39860},
       {-21348, -11578, -7206, -1034,
        -7206, -11578, -21348},
     };
   /**
    * Current colors used by draw, one row picked by phase; advance rewrites every entry with a
    * base-to-shade mix.
    */
   private static int[][] blendedColors =
     {
       {-11293185, -8919041, -2885633, -1180417,
        -2885633, -8919041, -11293185},
       {-14708225, -11804929, -4000513, -1245953,
        -4000513, -11804929, -14708225},
       {-16754177, -16724737, -6099201, -1245953,
        -6099201, -16724737, -16754177},
     };
   /**
    * Entry count of a color row (seven), also used by locate and getOffset as a length and in arc
    * radii.
    */
   private static final int gradientSteps = blendedColors[0].length;
   /**
    * phase is the blendedColors row draw uses, cycling through 0, 1, 2; phaseStep is how much
    * speed must pile up between phase changes at zero progress.
    */
   private static int phase = 0, phaseStep = 249;
   /**
    * lastTick lets advance run once per tick; -1 admits any tick of zero or more. tickRemainder
    * collects speed until it covers the current step length.
    */
   private static int lastTick = -1, tickRemainder;
   /**
    * Cached by readPixels on first use.
    */
   private static DirectGraphics directGraphics = null;
   /**
    * Pairs of ints for arc drawing, set from outside: a packed x/y/color index, then a blend
    * weight for blendPixel.
    */
   public static int[] shadowOffsets = null;

   private boolean isPage() {
      return kind == 210;
   }

   private boolean isSegment() {
      return kind == 211;
   }

   /**
    * Bits 0x40, 0x80, 0x100 and 0x200 each name one quadrant of an arc; when several are set,
    * locate lets the last tested bit decide the start angle.
    */
   public final boolean isArc() {
      return (flags & 0x40) != 0 || (flags & 0x80) != 0 ||
             (flags & 0x100) != 0 || (flags & 0x200) != 0;
   }

   /**
    * Empties every slot so later loops, which stop at the first null, see no pages from a previous
    * level; must run before create is called for a new level.
    */
   public static void clearPages() {
      for (int i = 0; i < pages.length; i++) pages[i] = null;
      pageCount = 0;
   }

   /**
    * fields holds id, left, top, flags and parentId, plus centerX and centerY for kind 211, so it
    * needs five entries, or seven for a segment. The node is appended to the load list, pages also
    * to pages; linkNodes must run after the last create.
    */
   public static PathNode create(int kindId, int fields[]) {
      if(nodes == null) nodes = new PathNode[500];
      PathNode segment = new PathNode();
      segment.kind = kindId;
      segment.nodeId = fields[0];
      segment.left = fields[1];
      segment.top = fields[2];
      segment.flags = fields[3];
      segment.parentId = fields[4];
      if(kindId == 211) {
         segment.centerX = fields[5];
         segment.centerY = fields[6];
      }
      nodes[nodeCount++] = segment;

      if(segment.isPage()) {
         pages[pageCount++] = segment;
         int lastPage = pageCount - 1;
      }
      return segment;
   }

   /**
    * Runs three passes over the loaded nodes and then drops the load list, so it must follow every
    * create and only works once per load; afterwards nodes are reached only through pages.
    */
   public static void linkNodes() {
      if(nodes == null) return;
      PathNode node;
      for(int i = 0; i < nodes.length; i++) {
         node = nodes[i];
         if(node == null) break;

         // Resolve the parent reference.
         int targetId = node.parentId;
         PathNode found = null;
         int search = 0;
         // Linear search from the start for the first node whose id matches; with duplicate ids
         // the earliest wins, and no match leaves parent null. Every node costs a full scan, so
         // this pass grows with the square of the node count.
         while(search < nodes.length && nodes[search] != null) {
            if(nodes[search].nodeId == targetId) {
               found = nodes[search];
               break;
            }
            search++;
         }
         node.parent = found;
      }

      // Each segment ends where its parent (or the node past a page) begins.
      PathNode node2;
      for(int i = 0; i < nodes.length; i++) {
         node2 = nodes[i];
         if(node2 == null) break;
         // Pages keep their own right/bottom for the box pass below; only segments get an end
         // point here.
         if(node2.isSegment() && node2.parent != null) {
            if(node2.parent.isSegment()) {
               node2.right = node2.parent.left;
               node2.bottom = node2.parent.top;
            } else {
               // A page parent stands for the start of that page's chain, so the end is the page's
               // first node; this needs the page to have a parent.
               node2.right = node2.parent.parent.left;
               node2.bottom = node2.parent.parent.top;
            }
            if(node2.parent.parent != null) {
            }
         }
      }

      // Compute each page's bounding box, cutting its chain before the last node.
      PathNode page;
      PathNode search2;
      // Precondition: every page has a first node, since its start point seeds the box.
      for(int i = 0; i < pages.length; i++) {
         page = pages[i];
         if(page == null) break;

         search2 = page.parent;
         page.left = page.right = search2.left;
         page.top = page.bottom = search2.top;
         while(search2 != null) {
            // Unlinks the chain's terminal node, one with no parent. Example: page P with chain A,
            // B, C where C has no parent: at B the link to C is cut, so the walk stops after B,
            // yet C's start still counts because pass two made it B's end point.
            if(search2.parent != null && search2.parent.parent == null)
               search2.parent = null;
            // The box grows over both the start and the end point of each node walked.
            page.left = Math.min(page.left, search2.left);
            page.top = Math.min(page.top, search2.top);
            page.right = Math.max(page.right, search2.left);
            page.bottom = Math.max(page.bottom, search2.top);
            page.left = Math.min(page.left, search2.right);
            page.top = Math.min(page.top, search2.bottom);
            page.right = Math.max(page.right, search2.right);
            page.bottom = Math.max(page.bottom, search2.bottom);
            search2 = search2.parent;
         }
      }

      // The node objects stay reachable only through pages and their parent links.
      nodes = null;
      nodeCount = 0;
   }

   /**
    * No range check; index is a pages slot such as findPageIndex returns.
    */
   public static PathNode getPage(int index) {
      return pages[index];
   }

   /**
    * Returns the slot of the first page with that id, or -1 when none matches before the first
    * empty slot.
    */
   public static int findPageIndex(int pageId) {
      for(int i = 0; i < pages.length; i++) {
         PathNode page = pages[i];
         if(page == null) break;
         if(page.nodeId == pageId) return i;
      }
      return -1;
   }

   /**
    * Fills bufDouble as left, top, right, bottom, lets Geometry.normalizeBounds adjust it in place
    * and returns the same array; it needs at least four entries.
    */
   public final int[] getBounds(int[] bufDouble) {
      bufDouble[0] = left;  bufDouble[2] = right;
      bufDouble[1] = top;   bufDouble[3] = bottom;

      Geometry.normalizeBounds(bufDouble);
      return bufDouble;
   }

   public final int getLeft() {return left;}
   public final int getTop() {return top;}
   /**
    * Both need a parent; on a chain's last node they throw.
    */
   public final int getParentLeft() {return parent.left;}
   public final int getParentTop() {return parent.top;}

   /**
    * Only horizontal extents count, as the vertical term is multiplied by zero: true when vectX
    * and right - left are both nonzero with the same sign, e.g. vectX 5 with an extent of 12.
    */
   public final boolean isFacingRight(int vectX, int vectY) {
      return vectX * (right - left) + 0 * (bottom - top) > 0;
   }

   public final boolean isSolid() {
      return (flags & 0x400) != 0;
   }

   /**
    * Taking absolute deltas folds the direction into one quadrant; the threshold is 40 degrees
    * converted to GameScreen's angle units through fullTurnDegrees.
    */
   public final boolean isNearlyPoint() {
      return GameScreen.angleOf(Math.abs(right - left),
                                Math.abs(bottom - top)) <=
             40 * GameScreen.fullTurnDegrees / 360;
   }

   /**
    * Builds the direction (dx, dy) rescaled to intLength with GameScreen.scaleBy and projectOnto
    * over the segment length, writes it to the first two slots of the buffer and returns that
    * buffer.
    */
   public final int[] getScaledVector(int intLength, int[] bufScaledVect) {
      int dx = right - left, dy = bottom - top;
      int len = Geometry.length(dx, dy);
      int nx = GameScreen.projectOnto
         (GameScreen.scaleBy(intLength, dx), len);
      int ny = GameScreen.projectOnto
         (GameScreen.scaleBy(intLength, dy), len);
      bufScaledVect[0] = nx; bufScaledVect[1] = ny;
      return bufScaledVect;
   }

   /**
    * Starts progress over for a level: travelled is cleared, totalSamples becomes the divisor
    * advance uses (zero keeps progress at 0), and every blended color returns to its base value.
    */
   public static void resetColors(int totalSamples) {
      travelled = 0;
      totalLength = totalSamples;
      int[][]
        base = PathNode.baseColors;
      for(int i = 0; i < blendedColors.length; i++)
         for(int j = 0; j < blendedColors[i].length; j++)
            blendedColors[i][j] = base[i][j];
   }

   /**
    * distance may be negative; locate uses that to take back leftover it passes to a parent.
    */
   private static void addTravel(int distance) {
      travelled += distance;
   }

   /**
    * atX and atY are in Geometry.toFixed scale, since accumulateTravel subtracts them from
    * converted node points.
    */
   public static void setFocus(PathNode node, int atX, int atY) {
      focusNode = node;
      focusX = atX;
      focusY = atY;
   }

   /**
    * Adds to travelled the path length from the focus point to (curX, curY), where target is the
    * node that point lies on. The focus is not moved, so callers set it again before the next
    * measure; focusNode must be set.
    */
   public static void accumulateTravel(PathNode target,
                                       int curX, int curY) {
      // Same node: the straight distance between the two points is enough.
      if(focusNode == target) {
         addTravel(Geometry.length(curX - focusX, curY - focusY));
         return;
      }

      // Otherwise walk the chain from the focus node to the target,
      // adding up the segment lengths in between.
      addTravel(Geometry.length(Geometry.toFixed(focusNode.right) - focusX,
                                Geometry.toFixed(focusNode.bottom) - focusY));
      // From the end of the focus node, step through parents, skipping a page that sits between
      // chains.
      PathNode cursorNode = focusNode.parent;
      if(cursorNode != null && cursorNode.isPage())
         cursorNode = cursorNode.parent;
      while(cursorNode != target) {
         // The chain ended or reached an arc before the target: only the distance from the
         // target's start is added, and the segments passed over are not counted.
         if(cursorNode == null || !cursorNode.isSegment()) {
            addTravel(Geometry.length(curX -
                                      Geometry.toFixed(target.left),
                                      curY - Geometry.toFixed(target.top)));
            return;
         }
         // A whole segment between focus and target adds its full length, converted to the same
         // scale as the other terms.
         addTravel(Geometry.length
                   (Geometry.toFixed(cursorNode.left) -
                    Geometry.toFixed(cursorNode.right),
                    Geometry.toFixed(cursorNode.top) -
                    Geometry.toFixed(cursorNode.bottom)));
         cursorNode = cursorNode.parent;
         if(cursorNode != null && cursorNode.isPage())
            cursorNode = cursorNode.parent;
      }
      // Last part: from the target's start point to the current point.
      addTravel(Geometry.length(curX -
                                Geometry.toFixed(target.left),
                                curY - Geometry.toFixed(target.top)));
   }

   /**
    * Moves (startX, startY), in Geometry.toFixed scale, by travelDist along this node's chain. The
    * new point goes into nextStartResult[0] and [1] with [2] set to 0; the return is the node the
    * point ended on, or null when a straight node with no parent was overrun. A step past a node's
    * end recurses into the parent with the leftover, so one call can cross several nodes.
    */
   public final PathNode locate(int startX, int startY, int travelDist,
                                int[] nextStartResult) {
      // Skip page nodes.
      PathNode segment = this;
      while(segment.isPage()) segment = segment.parent;
      // Bit 0x10 scales speed by the distance covered from the start point, 0x20 by the distance
      // left to the end, both in units, with 4 as the lowest factor. Example: length 100 and 25
      // covered under 0x10 gives travelDist * 25 / 100, a quarter; the result never drops below
      // Geometry.toFixed(3). Without those bits, flag 1 quarters the step instead.
      if((segment.flags & 0x10) != 0 || (segment.flags & 0x20) != 0) {
         // Scale the step by the position along the segment.
         int length = Geometry.length
            (segment.right - segment.left, segment.bottom - segment.top);
         int arcParam = Geometry.length
            (Geometry.toFixed(segment.left) - startX,
             Geometry.toFixed(segment.top) - startY);
         arcParam = Geometry.toUnits(arcParam);
         if((segment.flags & 0x20) != 0)
            arcParam = length - arcParam;
         travelDist *= Math.max(arcParam, 4) << 8;
         travelDist /= length;
         travelDist >>= 8;
         travelDist = Math.max(travelDist, Geometry.toFixed(3));
      } else
      if((segment.flags & 1) != 0) travelDist >>= 2;

      // The full step is counted as travelled before any part of it is spent; the part passed on
      // to the parent is taken off again below, since the parent counts it itself.
      addTravel(travelDist);

      // Keeps the step after scaling; the arc branch turns it into an angle.
      int remainDist = travelDist;

      // Get a vector along the segment.
      int vectX = segment.right - segment.left;
      int vectY = segment.bottom - segment.top;
      int segLength = Geometry.length(vectX, vectY);

      if(segment.isArc()) {
         // Arcs use a fixed length.
         segLength = Geometry.toUnits(trackLength) >> 2;
      }

      if(segment.isArc()) {
         // We're going around a quarter circle.
         int theMap = gradientSteps;
         int radius = theMap;

         // ccw is true when the parent's top is smaller than this node's top; with the quadrant
         // bit it sets angle1, the start angle, and the direction. Example: bit 0x40 with ccw
         // false gives angle1 0, counterclockwise, so the arc spans 0 to a quarter turn.
         boolean ccw = segment.parent != null && segment.parent.top < segment.top;
         int angle1 = 0;
         boolean clockwise = false;

         if((segment.flags & 0x40) != 0) {
            angle1 = ccw ? GameScreen.quarterTurn : 0;
            clockwise = ccw;
         }
         if((segment.flags & 0x80) != 0) {
            angle1 = ccw ? GameScreen.quarterTurn : GameScreen.halfTurn;
            clockwise = !ccw;
         }
         if((segment.flags & 0x100) != 0) {
            angle1 = ccw ? GameScreen.halfTurn :
                           GameScreen.threeQuarterTurn;
            clockwise = !ccw;
         }
         if((segment.flags & 0x200) != 0) {
            angle1 = ccw ? GameScreen.fullTurn :
                           GameScreen.threeQuarterTurn;
            clockwise = ccw;
         }

         // Angle of the start point around the arc's center.
         int cX = Geometry.toUnits(startX) - segment.centerX;
         int cY = Geometry.toUnits(startY) - segment.centerY;
         // Angle of the current point around the center; startX/startY are converted to units to
         // match centerX/centerY.
         int startAng = GameScreen.angleOf(cX, cY);
         // Other end of the arc, a quarter turn away from angle1.
         int angle2 = (clockwise ? angle1 - GameScreen.quarterTurn :
                                   angle1 + GameScreen.quarterTurn) %
                      GameScreen.fullTurn;
         // Wraps angle2 into 0 to a full turn; then a 0 end when counterclockwise, or a 0 start
         // when clockwise, becomes a full turn so the range test stays a plain low-to-high check.
         // Example: bit 0x200 with ccw true gives angle1 a full turn, clockwise, angle2 three
         // quarters, range three quarters to full.
         if(angle2 < 0) angle2 += GameScreen.fullTurn;
         if(!clockwise && angle2 == 0) angle2 = GameScreen.fullTurn;
         if(clockwise && angle1 == 0) angle1 = GameScreen.fullTurn;

         // A step of trackLength sweeps a full turn, so a quarter of trackLength covers one arc;
         // only negative results are wrapped below.
         int travelAngle = remainDist * GameScreen.fullTurn / trackLength;
         int angle = clockwise ? startAng - travelAngle :
                                 startAng + travelAngle;
         if(angle < 0) angle += GameScreen.fullTurn;

         // Arcs with bit 0x100 or 0x200 use radius 80 + gradientSteps, that is 87; the others 80.
         if((segment.flags & 0x100) != 0 || (segment.flags & 0x200) != 0)
            radius = theMap + 80;
         else radius = 80;

         // sinOf(quarterTurn - angle) serves as the cosine, placing the point at angle around the
         // center, which is first converted to the step's scale.
         int pointpX = (Geometry.toFixed(segment.centerX)) +
                         GameScreen.sinOf(angle) * radius;
         int pointpY = ((Geometry.toFixed(segment.centerY)) +
                         GameScreen.sinOf(GameScreen.quarterTurn-angle) * radius);
         // Leave the arc when the new angle is outside its range.
         boolean go2nd;
         if(clockwise) {
            go2nd = !(angle >= angle2 && angle <= angle1);
         } else {
            go2nd = !(angle >= angle1 && angle <= angle2);
         }
         if(!go2nd) {
            nextStartResult[0] = pointpX;
            nextStartResult[1] = pointpY;
            nextStartResult[2] = 0;
            return segment;
         }

         // If we got here, then we need to go to the previous segment.
         PathNode parent = segment.parent;
         // With no node beyond the arc, the computed point is returned even when it lies past the
         // arc's end.
         if(parent == null) {
            nextStartResult[0] = pointpX;
            nextStartResult[1] = pointpY;
            nextStartResult[2] = 0;
            return segment;
         }
         if(parent.isPage()) parent = parent.parent;
         // This is the rest of the distance.
         int avail = Math.abs(startAng - angle2) * trackLength /
                     GameScreen.fullTurn;
         // avail is the step minus the part spent reaching angle2; it is taken back from travelled
         // because the parent's locate counts it again.
         avail = travelDist - Geometry.toUnits(avail);
         addTravel(-avail);

         // The next node starts from the arc's end point at angle2 when it is itself an arc,
         // otherwise from its own start point.
         int nextPointpX = ((Geometry.toFixed(segment.centerX)) +
                            GameScreen.sinOf(angle2) * radius);
         int nextPointpY = ((Geometry.toFixed(segment.centerY)) +
                            GameScreen.sinOf(GameScreen.quarterTurn-angle2) * radius);
         if(parent.isArc()) {
            return parent.locate(nextPointpX, nextPointpY, avail,
                                 nextStartResult);
         }
         return parent.locate(Geometry.toFixed(parent.left),
                              Geometry.toFixed(parent.top), avail,
                              nextStartResult);
      } else {
         // Straight segment. Move towards its end point.
         int oppRight = Geometry.toUnits(Geometry.length
                                         (Geometry.toFixed(segment.right) -
                                          startX,
                                          Geometry.toFixed(segment.bottom) -
                                          startY));
         // oppRight is the distance from the current point to the segment's end, oppLeft the
         // distance from its start, both converted to units.
         int oppLeft = Geometry.toUnits(Geometry.length
                                        (Geometry.toFixed(segment.left) -
                                         startX,
                                         Geometry.toFixed(segment.top) -
                                         startY));

         int nextX, nextY;
         // Step vector of length travelDist along the segment direction, built the same way as
         // getScaledVector.
         nextX = GameScreen.projectOnto
            (GameScreen.scaleBy(travelDist, vectX), segLength);
         nextY = GameScreen.projectOnto
            (GameScreen.scaleBy(travelDist, vectY), segLength);
         int fp1 = Geometry.toFixed(oppRight);
         // The step leaves the segment when travelDist or the step vector's length reaches the
         // distance left to the end, or when the point already lies a whole segment length from
         // the start.
         int fp2 = Geometry.length(nextX, nextY);
         // Continue on the parent once the step reaches past this segment.
         if(travelDist >= fp1 ||
            fp2 >= fp1 ||
            oppLeft >= segLength) {
            PathNode cursorNode = segment.parent;
            // Nothing follows: the point is moved past the end anyway and null tells the caller
            // the track ran out.
            if(cursorNode == null) {
               nextStartResult[0] = startX + nextX;
               nextStartResult[1] = startY + nextY;
               nextStartResult[2] = 0;
               return null;
            }
            if(cursorNode.isPage()) cursorNode = cursorNode.parent;
            // This is the rest of the distance.
            travelDist = travelDist - Geometry.toFixed(oppRight);
            // travelDist now holds the leftover past the end; it is removed from travelled since
            // the parent's locate adds it again.
            addTravel(-travelDist);
            int exVectX = cursorNode.right - cursorNode.left,
                exVectY = cursorNode.bottom - cursorNode.top;
            int exSegLength = Geometry.length(exVectX, exVectY);
            // The parent starts from its start point nudged by the leftover modulo 8 along its
            // direction, while the full leftover is passed on as the step.
            nextX = GameScreen.projectOnto
               (GameScreen.scaleBy(travelDist % 8, exVectX), exSegLength);
            nextY = GameScreen.projectOnto
               (GameScreen.scaleBy(travelDist % 8, exVectY), exSegLength);
            return cursorNode.locate
               (Geometry.toFixed(cursorNode.left) + nextX,
                Geometry.toFixed(cursorNode.top) + nextY,
                travelDist, nextStartResult);
         } else {
            // The step fits inside the segment, so the point stays on it.
            nextStartResult[0] = startX + nextX;
            nextStartResult[1] = startY + nextY;
            nextStartResult[2] = 0;
            return segment;
         }
      }
   }

   /**
    * Offset of length gradientSteps at the turn angle for this point, negated and shifted right by
    * 8, written into the first two slots of the buffer.
    */
   public final int[] getOffset(int[] bufDouble, int startX, int startY) {
      int c = gradientSteps;
      int angle = getTurnAngle(startX, startY);
      bufDouble[0] = -(c * GameScreen.sinOf(angle)) >> 8;
      bufDouble[1] = -(c * GameScreen.sinOf(GameScreen.quarterTurn - angle)) >> 8;
      return bufDouble;
   }

   /**
    * Direction of travel at a point: for an arc, the angle of the point around the center (the
    * point given in units like centerX) turned a quarter turn along the arc; for a straight node,
    * the angle of its vector. The arc result is not wrapped and may fall below zero or above a
    * full turn.
    */
   public final int getAngle(int startChoiceCandidate1,
                             int startChoiceCandidate2) {
      if(isArc()) {
         // We're going around a circle.
         boolean ccw = parent != null && parent.top < top;
         // Direction comes from the same bit and ccw table as locate.
         boolean clockwise = false;

         if((flags & 0x40) != 0) {
            clockwise = ccw;
         }
         if((flags & 0x80) != 0) {
            clockwise = !ccw;
         }
         if((flags & 0x100) != 0) {
            clockwise = !ccw;
         }
         if((flags & 0x200) != 0) {
            clockwise = ccw;
         }

         int cX = startChoiceCandidate1 - centerX;
         int cY = startChoiceCandidate2 - centerY;
         int startAng = GameScreen.angleOf(cX, cY);
         if(startAng < 0) startAng += GameScreen.fullTurn;
         return clockwise ? startAng - GameScreen.quarterTurn :
                            startAng + GameScreen.quarterTurn;
      } else {
         int vectX = right - left, vectY = bottom - top;
         return GameScreen.angleOf(vectX, vectY);
      }
   }

   /**
    * Subtracts a quarter turn and wraps negatives; a nonzero result under a half turn, or over a
    * full turn, gets a half turn added. Example: getAngle a half turn gives a quarter, then three
    * quarters; getAngle 0 gives minus a quarter, wrapped to three quarters and kept.
    */
   public final int getTurnAngle(int goalX, int goalY) {
      int angle1 = getAngle(goalX, goalY) - GameScreen.quarterTurn;
      if(angle1 < 0) angle1 += GameScreen.fullTurn;
      if(angle1 != 0 &&
         (angle1 < GameScreen.halfTurn || angle1 > GameScreen.fullTurn)) {
         angle1 += GameScreen.halfTurn;
      }
      return angle1;
   }

   /**
    * Probes a vertical line from the cursor start to 20 below it.
    */
   public static PathNode fromCursor(Geometry cursor) {
      return pickNode(cursor.startX, cursor.startY,
                      cursor.startX, cursor.startY + 20, true);
   }

   public static PathNode fromCursorDiagonal(Geometry cursor) {
      int startY = cursor.startY, endY = cursor.endY;
      int startX = cursor.startX, endX = cursor.endX;
      // Stretches the probe one step past each end along its own direction. Example: start (10,
      // 10), end (20, 5) becomes (9, 11) to (21, 4).
      if(endX > startX) {startX--; endX++;} else {startX++; endX--;}
      if(endY > startY) {startY--; endY++;} else {startY++; endY--;}
      return pickNode(startX, startY, endX, endY, true);
   }

   /**
    * Returns, from the first page in table order that yields a hit, the segment of that run of
    * consecutive segments whose crossing lies nearest the start point, leaving the crossing in
    * GameScreen.hitX/hitY; null when nothing is hit.
    */
   public static PathNode pickNode(int startX, int startY,
                                   int endX, int endY, boolean dir) {
      // dir false swaps the ends, so distance is measured from the other end.
      if(!dir) {
         int tmp;
         tmp = startX; startX = endX; endX = tmp;
         tmp = startY; startY = endY; endY = tmp;
      }
      int[] knownInLineBox = Geometry.lineBounds
         (startX, startY, endX, endY, lineScratch);
      for(int j = 0; j < pages.length; j++) {
         PathNode page = pages[j];
         if(page == null) break;
         boundsScratch[0] = page.left;
         boundsScratch[2] = page.right;
         boundsScratch[1] = page.top;
         boundsScratch[3] = page.bottom;
         Geometry.normalizeBounds(boundsScratch);
         // Pages whose box misses the line's box are not walked.
         if(!Geometry.boxesOverlap(knownInLineBox, boundsScratch)) continue;

         // Find the closest segment the line crosses.
         PathNode segment = page.parent, foundSegment = null;
         int foundX = 0, foundY = 0, foundDistance = Integer.MAX_VALUE;
         while(segment != null) {
            // Arcs and other non-segments are passed over, never tested.
            if(!segment.isSegment()) {
               segment = segment.parent;
               continue;
            }

            // A result of 1 counts as a crossing, and GameScreen.hitX/hitY are then read as its
            // point.
            int hit = GameScreen.segmentHit
               (segment.left, segment.top, segment.right,
                segment.bottom, startX, startY, endX, endY);
            if(hit == 1) {
               int len = Geometry.length
                  (GameScreen.hitX - startX, GameScreen.hitY - startY);
               if(len < foundDistance) {
                  foundDistance = len;
                  foundSegment = segment;
                  foundX = GameScreen.hitX;
                  foundY = GameScreen.hitY;
               }
            }

            segment = segment.parent;
            // A run of segments ends at the chain's end or at a non-segment: the best hit so far
            // is written back (0, 0 when there was none) and returned if any, so later runs and
            // pages are searched only when this run had no hit.
            if(segment == null || !segment.isSegment()) {
               // Report the closest hit.
               GameScreen.hitX = foundX;
               GameScreen.hitY = foundY;
               if(foundSegment != null) {
                  return foundSegment;
               }
            }
         }
      }
      return null;
   }

   /**
    * Lets the next advance run for any tick that is not negative.
    */
   public static void clearTick() {
      lastTick = -1;
   }

   /**
    * Runs at most once per tick value, ignoring repeats and older ticks. Progress done is
    * travelled * 256 / totalLength, capped at 256, and shortens the phase step: baseLength =
    * phaseStep * (256 - done) / 256, from 249 at the start down to 0 at the end.
    */
   public static void advance(int tick, int speed) {
      if(tick <= lastTick) return;
      int done;
      if(totalLength == 0) done = 0;
      else done = (travelled << 8) / totalLength;
      if(done > 256) done = 256;
      lastTick = tick;
      int baseLength = (phaseStep * (256 - done)) >> 8;
      // At most one phase change per call. Example: done 128 gives baseLength 124; with speed 40
      // the remainder runs 40, 80, 120, 160, and the fifth call changes phase, leaving 36 + 40 =
      // 76.
      if(tickRemainder >= baseLength) {
         tickRemainder -= baseLength;
         phase = (phase + 1) % blendedColors.length;
      }
      tickRemainder += speed;
      // Now blend colors by progress.
      int[][] base = baseColors, shade = shadeColors;
      for(int i = 0; i < blendedColors.length; i++) {
         for(int j = 0; j < blendedColors[i].length; j++) {
            int baseR = ((base[i][j] >> 16) & 0xff);
            int baseG = ((base[i][j] >> 8) & 0xff);
            int baseB = ((base[i][j]) & 0xff);
            int shadeR = ((shade[i][j] >> 16) & 0xff);
            int shadeG = ((shade[i][j] >> 8) & 0xff);
            int shadeB = ((shade[i][j]) & 0xff);
            // Each channel moves linearly from base to shade with done; e.g. base 200, shade 100,
            // done 64 gives 200 + (-100 * 64 >> 8) = 175.
            int r = baseR + ((shadeR - baseR) * done >> 8);
            int g = baseG + ((shadeG - baseG) * done >> 8);
            int b = baseB + ((shadeB - baseB) * done >> 8);
            // The packed result has no alpha byte; Graphics.setColor ignores the top byte, and
            // drawRGB with processAlpha false treats pixels as opaque.
            blendedColors[i][j] = r << 16 | g << 8 | b;
         }
      }
   }

   /**
    * Draws the chain of nodes behind this one, up to the next page,
    * shifted by offX and offY.
    */
   public final void draw(Graphics g, int offX, int offY) {
      // Straight nodes are shifted by offX/offY, while arcs are placed by
      // GameScreen.cameraX/cameraY; drawing stops at the chain's end or at the next page.
      PathNode node = this.parent;
      while(node != null) {
         boolean output = true;
         int nL = node.left - offX, nR = node.right - offX;
         int nT = node.top - offY, nB = node.bottom - offY;
         // A node is skipped only when both its ends lie beyond the same screen edge.
         if(nL < 0 && nR < 0) output = false;
         if(nL >= ScreenSize.width && nR >= ScreenSize.width) output = false;
         if(nT < 0 && nB < 0) output = false;
         if(nT >= ScreenSize.height && nB >= ScreenSize.height) output = false;

         // Straight nodes with bit 8 set are not drawn.
         if(output && !node.isArc() && (node.flags & 8) == 0) {
            int[] colorTable = blendedColors[phase];

            // Horizontal: one line per color, each one pixel lower, so the band is seven rows
            // thick.
            if(nT == nB) {
               for(int i = 0; i < colorTable.length; i++) {
                  GameScreen.screenGraphics.setColor(colorTable[i]);
                  GameScreen.screenGraphics.
                     drawLine(nL, nT + i, nR, nB + i);
               }
            } else if(nL == nR) {
               // Vertical: each color's line is shifted one pixel right and one down.
               for(int i = 0; i < colorTable.length; i++) {
                  GameScreen.screenGraphics.setColor(colorTable[i]);
                  GameScreen.screenGraphics.drawLine
                     (nL + i, nT + i, nR + i, nB + i);
               }
            } else {
               // Sloped line: blend an anti-aliased gradient into blocks
               // read back from the screen.
               int lenT = colorTable.length;
               // Sloped lines read the screen into the shared ScratchBuffers.pixelBuffer, mix the
               // gradient in and draw it back with GameScreen.drawSpan, one block at a time.
               int[] pixels = ScratchBuffers.pixelBuffer;
               int mx1 = nR - nL, mx2 = nB - nT;
               int mx = 0;
               // Horizontal or vertical?
               if(Math.abs(mx1) > Math.abs(mx2)) {
                  // Mostly horizontal. Split into blocks 32 pixels wide.
                  int width = lenT + 32;

                  // Swaps the ends so columns run left to right; the slope mx is dy / dx in 16.16
                  // fixed point, e.g. dx 64, dy 16 gives 16384, a quarter pixel per column.
                  if(nR < nL) {
                     int a = nL, b = nB; nL = nR; nR = a; nB = nT; nT = b;
                  }
                  mx1 = nR - nL;
                  mx2 = nB - nT;
                  if(mx1 != 0)
                     mx = (mx2 << 16) / mx1;

                  int rowStart = (nT << 16) + 0;
                  int py = rowStart + mx;
                  int ixMax = nR;
                  // Block rows are 32 ints wide; a line whose y decreases starts at row 31 (offset
                  // 992 = 31 * 32) of a block whose top lies 31 rows above the start.
                  int rowBase = mx2 >= 0 ? 0 : 992;
                  int scanned = nL;
                  int oldBlockY = rowStart >> 16;
                  int ix = nL;
                  int blockY = mx2 >= 0 ? nT : nT - 31;

                  // Each pass covers up to 32 columns in a block 39 rows high (the color count
                  // plus 32).
                  while(ix < ixMax) {
                     int startX = ix;
                     ix += 32;
                     if(ix > ixMax) ix = ixMax;

                     // Blocks fully off one screen edge are skipped but still advance py, so later
                     // blocks stay on the line.
                     boolean success = true;
                     if(startX < 0 && ix < 0) success = false;
                     if(startX >= ScreenSize.width &&
                        ix >= ScreenSize.width) success = false;
                     if(blockY < 0 && blockY + width < 0) success = false;
                     if(blockY >= ScreenSize.height &&
                        blockY + width >= ScreenSize.height) success = false;
                     int drawnX = startX, drawnY = blockY;
                     int drawnW = ix - startX, drawnH = width;
                     int startPixel = 0;
                     if(success) {
                        // Clipping keeps drawnX + drawnW and drawnY + drawnH at most the screen
                        // size minus one, and startPixel points at the clipped corner inside the
                        // block.
                        if(drawnX < 0) {
                           drawnW -= (0 - drawnX);
                           drawnX = 0;
                        }
                        if(drawnX + drawnW >= ScreenSize.width)
                           drawnW = ScreenSize.width - 1 - drawnX;
                        if(drawnY < 0) {
                           drawnH = width - (0 - drawnY);
                           drawnY = 0;
                        }
                        if(drawnY + drawnH >= ScreenSize.height)
                           drawnH = ScreenSize.height - 1 - drawnY;
                        startPixel = (drawnY - blockY << 5) + drawnX - startX;
                        readPixels(pixels, startPixel, 32, drawnX, drawnY,
                                   drawnW, drawnH);
                     }

                     // Build the gradient manually.
                     if(success) {
                        for(int i = startX; i < ix; i++) {
                           // py is the line's y in 16.16: pxBase is the whole row and pyFactor the
                           // fraction below it, the row taken relative to the block's first row
                           // through oldBlockY.
                           int pxBase = py >> 16;
                           int pyFactor = py & 0xffff;
                           int pyFactorNeg = (65535 - pyFactor);
                           int locale = rowBase + (pxBase - oldBlockY << 5) +
                                        (i - scanned);
                           for(int j = 0; j < lenT; j++) {
                              int tA = (colorTable[j] >> 16) & 0xff;
                              int tB = (colorTable[j] >> 8) & 0xff;
                              int tC = colorTable[j] & 0xff;
                              // Each color is split between two rows by the fraction: the upper
                              // row takes about (65535 - fraction) / 65536, the lower row the
                              // rest. Example: fraction 0x4000 and channel 200 give 200 * 191 >> 8
                              // = 149 above and 51 below.
                              int tAL = tA * (pyFactorNeg >> 8) >> 8 & 0xff;
                              int tAR = tA - tAL & 0xff;
                              int tBL = tB * (pyFactorNeg >> 8) >> 8 & 0xff;
                              int tBR = tB - tBL & 0xff;
                              int tCL = tC * (pyFactorNeg >> 8) >> 8 & 0xff;
                              int tCR = tC - tCL & 0xff;
                              int lft2 = tAL << 16 | tBL << 8 | tCL;
                              int rt2 = tAR << 16 | tBR << 8 | tCR;
                              // The first row mixes the screen pixel, weighted by the fraction,
                              // with the color's upper share, anti-aliasing the top edge.
                              if(j == 0) {
                                 int ca = pixels[locale + (j << 5)];
                                 int cr =
                                    (((ca >> 16) & 0xff) * (pyFactor >> 8) >> 8 & 0xff) << 16;
                                 int cg =
                                    (((ca >> 8) & 0xff) * (pyFactor >> 8) >> 8 & 0xff) << 8;
                                 int cb2 =
                                    ((ca & 0xff) * (pyFactor >> 8) >> 8) & 0xff;
                                 pixels[locale + (j << 5)] = lft2 + (cr | cg | cb2) |
                                                             0xff000000;
                              } else {
                                 // Inner rows add the upper share onto the lower share that the
                                 // previous color wrote there.
                                 pixels[locale + (j << 5)] =
                                    ((pixels[locale + (j << 5)] & 0x00ffffff) + lft2) |
                                    0xff000000;
                              }
                              // The row past the last color gets the lower share plus the screen
                              // pixel weighted by the remaining part, anti-aliasing the bottom
                              // edge.
                              if(j == lenT - 1) {
                                 int ca = pixels[locale + 32 + (j << 5)];
                                 int cr =
                                    (((ca >> 16) & 0xff) * (pyFactorNeg >> 8) >> 8 & 0xff) << 16;
                                 int cg =
                                    (((ca >> 8) & 0xff) * (pyFactorNeg >> 8) >> 8 & 0xff) << 8;
                                 int cb2 =
                                    ((ca & 0xff) * (pyFactorNeg >> 8) >> 8) & 0xff;
                                 pixels[locale + 32 + (j << 5)] = rt2 + (cr | cg | cb2) |
                                                                  0xff000000;
                              } else {
                                 // Otherwise the lower share replaces what was there, and the next
                                 // color adds onto it.
                                 pixels[locale + 32 + (j << 5)] = rt2 | 0xff000000;
                              }
                           }
                           py += mx;
                        }
                     } else py += mx * (ix - startX);

                     if(success) {
                        GameScreen.drawSpan(g, pixels,
                                            startPixel, 32,
                                            drawnX, drawnY, drawnW, drawnH,
                                            false, true, 0, -1,
                                            true);
                     }

                     // Moves the block top by the whole rows py advanced, so the next block starts
                     // where the line left this one.
                     blockY -= oldBlockY - (py >> 16);
                     oldBlockY = py >> 16;
                     scanned = ix;
                  }
               } else {
                  // Mostly vertical. Split into blocks 32 pixels high.
                  int width = lenT + 32;

                  // Mostly vertical lines with both ends left of the screen are not drawn.
                  if(nL >= 0 || nR >= 0) {
                     // Swaps the ends so rows run top to bottom; mx here is dx / dy in 16.16.
                     if(nB < nT) {
                        int a = nL, b = nT; nL = nR; nR = a; nT = nB; nB = b;
                     }
                     // Now the slope is dx / dy.
                     mx1 = nR - nL;
                     mx2 = nB - nT;
                     if(mx2 != 0)
                        mx = (mx1 << 16) / mx2;
                     // Clip the part above the screen.
                     if(nT < 0) {
                        // Clips the part above the screen by moving the start x along the slope by
                        // the rows cut, rounding up.
                        int corr = nT;
                        nT = 0;
                        nL = ((nL << 16) + (0 - corr) * mx + 65536 - 1) >> 16;
                     }

                     int ix2 = nL + mx;
                     int iy = nT, iyMax = nB;
                     // Block rows are width (39) ints long; a line whose x decreases starts at
                     // column 31 of a block placed 31 columns left of the start.
                     int colBase = mx1 >= 0 ? 0 : 31;
                     int oldBlockX = 0;
                     int blockStartY = nT;
                     int blockX = nL <= nR ? nL : nL - 32 + 1;
                     // Each pass covers up to 32 rows; culling, clipping and the two-pixel split
                     // follow the horizontal case with rows and columns exchanged.
                     while(iy < iyMax) {
                        int startY = iy;
                        iy += 32;
                        if(iy > iyMax) iy = iyMax;

                        boolean success = true;
                        if(startY < 0 && iy < 0) success = false;
                        if(startY >= ScreenSize.height &&
                           iy >= ScreenSize.height) success = false;
                        if(blockX < 0 && blockX + width < 0) success = false;
                        if(blockX >= ScreenSize.width &&
                           blockX + width >= ScreenSize.width) success = false;
                        int drawnX = blockX, drawnY = startY;
                        int drawnW = width, drawnH = 32;
                        int startPixel = 0;
                        if(success) {
                           if(drawnX < 0) {
                              drawnW = width - (0 - drawnX);
                              drawnX = 0;
                           }
                           if(drawnX + drawnW >= ScreenSize.width)
                              drawnW = ScreenSize.width - 1 - drawnX;
                           if(drawnY < 0) {
                              drawnH = 32 - (0 - drawnY);
                              drawnY = 0;
                           }
                           if(drawnY + drawnH >= ScreenSize.height)
                              drawnH = ScreenSize.height - 1 - drawnY;
                           startPixel = drawnX - blockX;
                           readPixels(pixels, startPixel, width, drawnX, drawnY,
                                      drawnW, drawnH);
                        }

                        int ixBefore = ix2;
                        // Build the gradient manually.
                        if(success) {
                           for(int i = startY; i < iy; i++) {
                              int pxBase = ix2 >> 16;
                              int pyFactor = ix2 & 0xffff;
                              int pyFactorNeg = (65535 - pyFactor);
                              // Row offset counts from the block's first row; the column offset is
                              // relative to oldBlockX, which follows the block as it shifts.
                              int locale = colBase + (i - blockStartY) * width +
                                           (pxBase - oldBlockX);
                              for(int j = 0; j < lenT; j++) {
                                 int tA = (colorTable[j] >> 16) & 0xff;
                                 int tB = (colorTable[j] >> 8) & 0xff;
                                 int tC = colorTable[j] & 0xff;
                                 int tAL = tA * (pyFactorNeg >> 8) >> 8 & 0xff;
                                 int tAR = tA - tAL & 0xff;
                                 int tBL = tB * (pyFactorNeg >> 8) >> 8 & 0xff;
                                 int tBR = tB - tBL & 0xff;
                                 int tCL = tC * (pyFactorNeg >> 8) >> 8 & 0xff;
                                 int tCR = tC - tCL & 0xff;
                                 int lft2 = tAL << 16 | tBL << 8 | tCL;
                                 int rt2 = tAR << 16 | tBR << 8 | tCR;
                                 if(j == 0) {
                                    int ca = pixels[locale + j];
                                    int cr =
                                       (((ca >> 16) & 0xff) * (pyFactor >> 8) >> 8 & 0xff) << 16;
                                    int cg =
                                       (((ca >> 8) & 0xff) * (pyFactor >> 8) >> 8 & 0xff) << 8;
                                    int cb2 =
                                       ((ca & 0xff) * (pyFactor >> 8) >> 8) & 0xff;
                                    pixels[locale + j] = lft2 + (cr | cg | cb2) |
                                                         0xff000000;
                                 } else {
                                    pixels[locale + j] =
                                       ((pixels[locale + j] & 0x00ffffff) + lft2) |
                                       0xff000000;
                                 }
                                 if(j == lenT - 1) {
                                    int ca = pixels[locale + j + 1];
                                    int cr =
                                       (((ca >> 16) & 0xff) * (pyFactorNeg >> 8) >> 8 & 0xff) << 16;
                                    int cg =
                                       (((ca >> 8) & 0xff) * (pyFactorNeg >> 8) >> 8 & 0xff) << 8;
                                    int cb2 =
                                       ((ca & 0xff) * (pyFactorNeg >> 8) >> 8) & 0xff;
                                    pixels[locale + j + 1] = rt2 + (cr | cg | cb2) |
                                                             0xff000000;
                                 } else {
                                    pixels[locale + j + 1] = rt2 | 0xff000000;
                                 }
                              }
                              ix2 += mx;
                           }
                        } else ix2 += mx * (iy - startY);

                        if(success) {
                           GameScreen.drawSpan(g, pixels,
                                               startPixel, width,
                                               drawnX, drawnY, drawnW, drawnH,
                                               false, true, 0, -1,
                                               true);
                        }

                        // Shifts the block by the whole pixels x moved during this pass, rounding
                        // toward zero in both directions.
                        int moved = ix2 - ixBefore;
                        int step = moved >= 0 ? moved >> 16 : -((-moved) >> 16);
                        blockX += step;
                        oldBlockX += step;
                        blockStartY = iy;
                     }
                  }
               }
            }
         } else if(node.isArc()) {
            // Quarter of a ring; flags pick which quadrant.
            int flipX = 0, flipY = 0;
            // With only 0x40 set nothing is mirrored and the block spans from the center to the
            // right and down; 0x80 mirrors x, 0x100 both axes, 0x200 y.
            if((node.flags & 0x80) != 0) {
               flipX = 1;
            }
            if((node.flags & 0x100) != 0) {
               flipX = 1; flipY = 1;
            }
            if((node.flags & 0x200) != 0) {
               flipY = 1;
            }
            Graphics realGraphics = GameScreen.screenGraphics;
            // The center is shifted by the camera, not by offX/offY.
            int X = node.centerX - GameScreen.cameraX;
            int Y = node.centerY - GameScreen.cameraY;

            int[] pixels = ScratchBuffers.pixelBuffer;
            // Outer radius 87 (80 plus the seven colors); the block is radius + 7 = 94 pixels
            // square.
            int radius = 80 + blendedColors[0].length;

            int[] blendTable = blendedColors[phase];
            int diameterX = radius + blendTable.length;
            int diameterY = radius + blendTable.length;
            int clX = flipX != 0 ? (X - radius) : X;
            int clY = flipY != 0 ? (Y - radius) : Y;
            boolean shouldDraw = true;

            if(clX < 0 && clX + diameterX < 0) shouldDraw = false;
            if(clX >= ScreenSize.width &&
               clX + diameterX >= ScreenSize.width)
               shouldDraw = false;
            if(clY < 0 && clY + diameterY < 0) shouldDraw = false;
            if(clY >= ScreenSize.height &&
               clY + diameterY >= ScreenSize.height)
               shouldDraw = false;
            int drawnX = clX, drawnY = clY;
            int drawnW = diameterX, drawnH = diameterY;

            if(shouldDraw) {
               if(drawnX < 0) {
                  drawnW = diameterX - (0 - drawnX);
                  drawnX = 0;
               }
               if(drawnX + drawnW >= ScreenSize.width)
                  drawnW = ScreenSize.width - 1 - drawnX;
               if(drawnY < 0) {
                  drawnH = diameterY - (0 - drawnY);
                  drawnY = 0;
               }
               if(drawnY + drawnH >= ScreenSize.height)
                  drawnH = ScreenSize.height - 1 - drawnY;

               // The screen under the clipped part is read with a stride of the full block width,
               // so buffer positions match block coordinates.
               readPixels(pixels, (drawnY - clY) * diameterX +
                                    drawnX - clX,
                          diameterX, drawnX, drawnY, drawnW, drawnH);
               // Each entry: packed x/y/color index, then blend weight.
               for(int i = 0; i < shadowOffsets.length >> 1; i++) {
                  // packed holds x in the top 16 bits, y in bits 8 to 15 and the color index in
                  // the low 8 bits; coordinates count from the center and become radius minus the
                  // value when mirrored.
                  int packed = shadowOffsets[i << 1];
                  int weight = shadowOffsets[(i << 1) + 1];
                  int px = packed >> 16;
                  int py = (packed & 0xffff) >> 8;
                  int colorIndex = packed & 0xff;
                  blendPixel(pixels, flipX != 0 ? radius - px : px,
                             flipY != 0 ? radius - py : py, diameterX,
                             weight, colorIndex, blendTable);
                  // Each entry is also drawn mirrored across the diagonal, so the table needs only
                  // half of the quadrant; points on the diagonal are drawn once.
                  if(px != py) {
                     blendPixel(pixels, flipX != 0 ? radius - py : py,
                                flipY != 0 ? radius - px : px, diameterX,
                                weight, colorIndex, blendTable);
                  }
               }
               // The whole block is drawn opaque at its unclipped corner.
               realGraphics.drawRGB(pixels, 0, diameterX,
                                    clX, clY, diameterX, diameterY, false);
            }
         }

         node = node.parent;
         // A page marks the start of another chain, so drawing stops there.
         if(node != null && node.isPage()) break;
      }
   }

   /**
    * Copies screen pixels as 24-bit RGB into buffer from offset on, stride ints per row. The
    * DirectGraphics is fetched once, from whatever GameScreen.screenGraphics is at the first call,
    * and reused afterwards.
    */
   private static void readPixels(int[] buffer, int offset, int stride,
                                  int x, int y, int width, int height) {
      if(directGraphics == null)
         directGraphics = DirectUtils.getDirectGraphics(GameScreen.screenGraphics);
      directGraphics.getPixels(buffer, offset, stride, x, y, width, height,
                               DirectGraphics.TYPE_INT_888_RGB);
   }

   // Mixes colors[colorIndex] with its neighbour (or the existing pixel at
   // the gradient's edge); weight is 16.16 fixed point, its sign picks
   // the neighbour.
   private static void blendPixel(int[] pixels, int x, int y,
                                  int stride, int weight, int colorIndex,
                                  int[] colors) {
      int color, color3, mixTop, mixBottom;
      // A weight of 0 to 65536 mixes in the previous color, or the screen pixel at index 0.
      // Example: weight 16384, channel 200, neighbour 100: 200 * 49152 >> 16 = 150 plus 100 *
      // 16384 >> 16 = 25 gives 175.
      if(weight >= 0) {
         int blackFraction = (256 * 256 - weight);
         if(colorIndex == 0) {
            color3 = pixels[x + y * stride];
         } else {
            color3 = colors[colorIndex - 1];
         }
         color = colors[colorIndex];
         mixTop = (((color >> 16) & 0xff) * blackFraction >> 16) << 16;
         mixTop |= (((color >> 8) & 0xff) * blackFraction >> 16) << 8;
         mixTop |= ((color & 0xff) * blackFraction >> 16);
         mixBottom = ((((color3 >> 16) & 0xff) * weight) >> 16) << 16;
         mixBottom |= ((((color3 >> 8) & 0xff) * weight) >> 16) << 8;
         mixBottom |= (((color3 & 0xff) * weight) >> 16);
         // For weights up to 65536 each channel's two parts sum to at most 255, so adding the
         // packed values never carries into the next channel.
         pixels[x + y * stride] = mixTop + mixBottom;
      } else {
         // A negative weight mixes in the next color, or the screen pixel at the last index, by
         // -weight.
         int blend2 = -weight;
         int blackFraction = (weight + 256 * 256);
         if(colorIndex == colors.length - 1) {
            color3 = pixels[x + y * stride];
         } else {
            color3 = colors[colorIndex + 1];
         }
         color = colors[colorIndex];
         mixTop = (((color >> 16) & 0xff) * blackFraction >> 16) << 16;
         mixTop |= (((color >> 8) & 0xff) * blackFraction >> 16) << 8;
         mixTop |= (((color & 0xff) * blackFraction >> 16));
         mixBottom = ((((color3 >> 16) & 0xff) * blend2) >> 16) << 16;
         mixBottom |= ((((color3 >> 8) & 0xff) * blend2) >> 16) << 8;
         mixBottom |= (((color3 & 0xff) * blend2) >> 16);
         pixels[x + y * stride] = mixTop + mixBottom;
      }
   }
}
