/*
 * Runs a patience card game on a MIDP canvas. The 52 CardView objects are shared among seven
 * column vectors, a draw pile vector and an eight-entry slots array: entry 0 is the stock
 * position, entries 1 to 3 hold cards drawn from the pile, and entries 4 to 7 are foundations
 * indexed by 4 plus a card's kind. Key presses arrive through tick and touches through
 * pointerPressed; both drive a cursor that first picks a source (activateColumn or placeSelected)
 * and then a destination, while setSelectionHighlight flags which targets may accept the
 * selection. Player moves go onto a TreeNode undo chain, and the automatic foundation moves made
 * by autoCollect are attached to it as children, so undo and redo replay them together. Moves only
 * start card animations; tick waits for CardView.updateAll to finish before it commits collected
 * cards to the foundations, and saveGame and setupGame store and restore the whole position,
 * including history, in one record store record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FreeCellGame extends Screen {
   /**
    * Every card of the deck. The code treats a card's id as its index here: saveGame writes ids,
    * setupGame reads cards[id] back, and cardBelow and activateColumn reach the next lower card of
    * a kind as cards[id - 1].
    */
   private CardView[] cards;
   /**
    * Eight places outside the columns: 0 is the stock position, 1 to 3 hold drawn cards, and 4 to
    * 7 are foundations where index 4 + kind holds the top card of that kind, or null when that
    * foundation is empty.
    */
   private CardView[] slots;
   private int[] slotX;
   /**
    * Per-slot flag that stepCursor requires before the cursor may rest on an occupied slot.
    * drawFromStock sets it only for the top drawn card. setSelectionHighlight sets it for empty
    * slots to whether a single card is selected.
    */
   private boolean[] slotReady;
   /**
    * True while more than one column card is selected. moveCursor(0) then refuses to go up, and
    * pointerPressed skips slot hit-testing.
    */
   private boolean runSelected;
   /**
    * Index of the top drawn card in slots 1 to 3, or 0 when no drawn card remains. The drawn cards
    * below it sit at lower indexes, and every path that empties the top slot decrements it and
    * turns the stock when it reaches 0.
    */
   private int firstMovable;
   private Vector[] columns;
   /**
    * Face-down stock. drawFromStock takes cards from index 0 and appends returned cards at the
    * end, while undo reinserts cards at index 0, so the pile behaves as a queue.
    */
   private Vector drawPile;
   private boolean cursorOnSlots;
   private byte cursorColumn;
   private byte cursorSlot;
   /**
    * Source of the current selection, or -1 when none. It is a column index when fromColumn is
    * true and a slots index otherwise; undo also reuses it for a destination column before
    * replaying a move.
    */
   private byte selectedColumn = -1;
   private boolean fromColumn;
   /**
    * Index in the source column of the lowest selected card. The run is every card from this index
    * to the end of the column.
    */
   private byte selectedDepth;
   /**
    * Number of selected cards, recomputed by setSelectionHighlight as column size minus
    * selectedDepth, or 1 on the slot row.
    */
   private int selectedCount;
   private int columnStartX;
   private int columnStartY;
   private int columnSpacing;
   /**
    * Vertical distance between cards of a column, chosen by layoutColumns between 8 and 25 pixels.
    */
   private int cardStep;
   private int slotY;
   public static String saveName = "Solitaire2";
   /**
    * Store written once when a deal is made, so restart can reload the position at the start of
    * that deal.
    */
   private static String autoSaveName = "Solitaire20";
   private Image freeCellImage;
   private Image markerImage;
   private int emptyRunLimit;
   /**
    * resetLimits sets this to 52. setSelectionHighlight flags every column as unable to take the
    * run when selectedCount exceeds it.
    */
   private int runLimit;
   /**
    * Slot value that autoCollect moves to the foundations automatically: 0 while any foundation is
    * empty, otherwise one more than the lowest foundation top.
    */
   private int autoRank;
   /**
    * 0 draws one card per stock turn and 1 draws three. A new deal sets it to mode - 1.
    */
   private int difficulty;
   private TreeNode undoHistory = null;
   private TreeNode redoHistory = null;
   /**
    * True from the moment tick sees animations running until they have finished and autoCollect
    * has nothing more to move; most input is ignored while it is set.
    */
   private boolean autoMoving = false;
   private boolean won = false;
   /**
    * Cards currently travelling to a foundation. tick stores each one as slots[4 + kind] once all
    * animations have ended.
    */
   private Vector collected = new Vector();
   private boolean pointerHeld = false;
   private boolean scrollLock = false;
   /**
    * Set when a touch press has just selected the last card of a column, so that the matching
    * release does not immediately cancel that selection. pressedOnSlot plays the same role for
    * slots.
    */
   private boolean pressedOnSelected = false;
   private boolean pressedOnSlot = false;
   /**
    * Position of the card under the last press; paint draws the drag marker only while both values
    * are positive.
    */
   private int pressX = 0;
   private int pressY = 0;

   /**
    * Creates a history node for move kind id. When asChild is false the node becomes the new undo
    * head and the redo chain is dropped, so a new move after an undo discards the undone moves.
    * When true, the node is attached as a child of the current head; autoCollect uses this so its
    * moves are undone and redone together with the move that caused them.
    */
   private void recordMove(int id, byte typeId, byte subType, byte depth, boolean asChild) {
      TreeNode node;
      if(!asChild) {
         node = TreeNode.createLinked(this.undoHistory);
      } else {
         node = TreeNode.addChild(this.undoHistory);
      }

      // The meaning of the fields depends on id. For 0, typeId is the destination column, subType
      // the source column and depth the number of cards moved. For 2, typeId is the destination
      // column and subType the source slot. For 4 and 5, subType is the source column or slot and
      // depth the card's kind, that is the foundation offset. For 7, depth counts the drawn cards
      // returned to the pile.
      node.typeId = typeId;
      node.subType = subType;
      node.depth = depth;
      node.id = id;
      if(!asChild) {
         this.undoHistory = node;
         this.redoHistory = null;
      }

   }

   /**
    * Returns the card that lies under top on its foundation, turned face up and placed at top's
    * position, or null when top has slot value 0 and nothing lies below it. This relies on cards
    * of one kind having consecutive ascending ids, as the constructor builds them.
    */
   private CardView cardBelow(CardView top) {
      if(top.slot == 0) {
         return null;
      } else {
         CardView below = this.cards[top.id - 1];
         below.faceUp = true;
         below.x = top.x;
         below.y = top.y;
         return below;
      }
   }

   /**
    * Reverts the head of the undo chain and makes it the redo head. Its children are reverted
    * first, newest to oldest, because they are automatic foundation moves made after the parent.
    * The parent is then undone mostly by replaying the opposite move with replaying set, so no new
    * history is written.
    */
   private void undo() {
      if(this.undoHistory != null) {
         TreeNode node = this.undoHistory;
         this.undoHistory = this.undoHistory.transferToSecond(this.redoHistory);
         this.redoHistory = node;
         int i;
         CardView card;
         int y;
         if(node.children.length > 0) {
            for(i = node.children.length - 1; i >= 0; --i) {
               TreeNode child = node.children[i];
               switch(child.id) {
               // Child column-to-foundation move: take the card back off foundation 4 + depth,
               // expose the card below through cardBelow, and append the card to column subType,
               // 25 pixels under its current last card or at the column top when the column is
               // empty.
               case 4:
                  card = this.slots[4 + child.depth];
                  this.slots[4 + child.depth] = this.cardBelow(card);
                  y = this.columnStartY;
                  int childX = this.columnStartX + this.columnSpacing * child.subType;
                  if(this.columns[child.subType].size() > 0) {
                     CardView childLast = (CardView)this.columns[child.subType].lastElement();
                     y = childLast.y + 25;
                  }

                  card.moveTo(childX, y);
                  this.columns[child.subType].addElement(card);
                  break;
               // Child drawn-card-to-foundation move. In difficulty 0, a card now occupying the
               // source slot is put back face down at the front of the pile. In difficulty 1, a
               // move out of slot 1 had emptied the drawn cards and turned the stock, so slots 3
               // to 1 are returned before the card is restored.
               case 5:
                  CardView restored = this.slots[4 + child.depth];
                  this.slots[4 + child.depth] = this.cardBelow(restored);
                  if(this.slots[child.subType] != null && this.difficulty == 0) {
                     this.slots[child.subType].faceUp = false;
                     this.slots[child.subType].setPosition(this.slotX[0], this.slotY);
                     this.drawPile.insertElementAt(this.slots[child.subType], 0);
                     restored.faceUp = true;
                  }

                  if(this.difficulty == 1) {
                     if(child.subType == 1) {
                        // Returning slots 3, 2, 1 in that order, each inserted at index 0, leaves
                        // the pile front reading slot 1, slot 2, slot 3. This is the order in
                        // which drawFromStock had taken them.
                        for(int cell = 3; cell > 0; --cell) {
                           if(this.slots[cell] != null) {
                              this.slots[cell].faceUp = false;
                              this.slots[cell].setPosition(this.slotX[0], this.slotY);
                              this.drawPile.insertElementAt(this.slots[cell], 0);
                              this.slots[cell] = null;
                           }
                        }

                        // Resetting to 0 and then incrementing below leaves firstMovable at 1,
                        // pointing at the restored card.
                        this.firstMovable = 0;
                     }

                     ++this.firstMovable;
                  }

                  restored.setPosition(this.slotX[child.subType], this.slotY);
                  this.slots[child.subType] = restored;
                  break;
               default:
                  break;
               }
            }
         }

         // With the children reverted, the parent move itself is reversed.
         switch(node.id) {
         // Column run move: source and destination are swapped, so activateColumn(true) moves the
         // run back. For a record with typeId 5, subType 2 and depth 3, selectedColumn becomes 5,
         // cursorColumn 2, and selectedDepth becomes size of column 5 minus 3, so its last three
         // cards return to column 2.
         case 0:
            this.fromColumn = true;
            this.cursorColumn = node.subType;
            this.selectedColumn = node.typeId;

            // No card of that column may still carry the compact selection mark before the run is
            // recomputed and moved.
            for(i = 0; i < this.columns[this.selectedColumn].size(); ++i) {
               ((CardView)this.columns[this.selectedColumn].elementAt(i)).compact = false;
            }

            this.selectedDepth = (byte)(this.columns[this.selectedColumn].size() - node.depth);
            this.activateColumn(true);
            break;
         case 1:
         case 3:
         case 6:
         default:
            break;
         // Drawn-card-to-column move: the destination column is treated as the source (fromColumn
         // true) and the original slot as the target, so placeSelected(true) moves the column's
         // last card back into the slot once the slot is empty.
         case 2:
            this.fromColumn = true;
            this.cursorSlot = node.subType;
            this.selectedColumn = node.typeId;

            for(i = 0; i < this.columns[this.selectedColumn].size(); ++i) {
               ((CardView)this.columns[this.selectedColumn].elementAt(i)).compact = false;
            }

            // With one card per turn, the slot may have been refilled by the draw that followed it
            // emptying; that card goes back to the pile front so placeSelected finds the slot
            // empty.
            if(this.difficulty == 0) {
               if(this.slots[this.cursorSlot] != null) {
                  this.slots[this.cursorSlot].faceUp = false;
                  this.slots[this.cursorSlot].setPosition(this.slotX[0], this.slotY);
                  this.drawPile.insertElementAt(this.slots[this.cursorSlot], 0);
                  this.slots[this.cursorSlot] = null;
               }

               this.placeSelected(true);
            } else {
               // Taking the card from slot 1 had left no drawn card, so drawFromStock refilled the
               // slots. Those cards are returned to the pile front in their original order, and
               // firstMovable restarts from 0.
               if(this.cursorSlot == 1) {
                  for(i = 3; i > 0; --i) {
                     if(this.slots[i] != null) {
                        this.slots[i].faceUp = false;
                        this.slots[i].moveTo(this.slotX[0], this.slotY);
                        this.drawPile.insertElementAt(this.slots[i], 0);
                        this.slots[i] = null;
                     }
                  }

                  this.firstMovable = 0;
               }

               this.placeSelected(true);
               // The restored card sits one index above the previous top drawn card, so
               // firstMovable rises by one: from 0 to 1 after a refill was undone, or for example
               // from 2 to 3.
               ++this.firstMovable;
            }
            break;
         // Column-to-foundation parent move, reversed the same way as the child case above.
         case 4:
            card = this.slots[4 + node.depth];
            this.slots[4 + node.depth] = this.cardBelow(card);
            y = this.columnStartY;
            int x = this.columnStartX + this.columnSpacing * node.subType;
            if(this.columns[node.subType].size() > 0) {
               CardView last = (CardView)this.columns[node.subType].lastElement();
               y = last.y + 25;
            }

            card.moveTo(x, y);
            this.columns[node.subType].addElement(card);
            break;
         // Drawn-card-to-foundation parent move. Unlike the child case, a card found in the slot
         // in difficulty 0 is also cleared from the slot before the restored card is put back.
         case 5:
            card = this.slots[4 + node.depth];
            this.slots[4 + node.depth] = this.cardBelow(card);
            if(this.slots[node.subType] != null && this.difficulty == 0) {
               this.slots[node.subType].faceUp = false;
               this.slots[node.subType].setPosition(this.slotX[0], this.slotY);
               this.drawPile.insertElementAt(this.slots[node.subType], 0);
               this.slots[node.subType] = null;
            }

            if(this.difficulty == 1) {
               if(node.subType == 1) {
                  for(i = 3; i > 0; --i) {
                     if(this.slots[i] != null) {
                        this.slots[i].faceUp = false;
                        this.slots[i].moveTo(this.slotX[0], this.slotY);
                        this.drawPile.insertElementAt(this.slots[i], 0);
                        this.slots[i] = null;
                     }
                  }

                  this.firstMovable = 0;
               }

               ++this.firstMovable;
            }

            card.moveTo(this.slotX[node.subType], this.slotY);
            this.slots[node.subType] = card;
            break;
         // Undo of a stock turn that returned depth cards. The current drawn cards go back to the
         // pile front, then the last depth cards of the pile, which drawFromStock had appended in
         // slot order, are taken off the end. For depth 3, the last card came from slot 3 and goes
         // back there, the next goes to slot 2, the next to slot 1, and firstMovable becomes 3.
         case 7:
            for(i = 3; i > 0; --i) {
               if(this.slots[i] != null) {
                  this.slots[i].faceUp = false;
                  this.slots[i].setPosition(this.slotX[0], this.slotY);
                  this.drawPile.insertElementAt(this.slots[i], 0);
                  this.slots[i] = null;
               }
            }

            this.firstMovable = 0;
            // drawFromStock writes this record only when it returned at least one card, so depth
            // is normally positive; the pile check keeps lastElement from running on an empty
            // vector.
            if(node.depth > 0 && this.drawPile.size() > 0) {
               byte count = node.depth;
               this.firstMovable = count;
               int cell = count;

               for(int n = 0; n < count; ++n) {
                  CardView drawn;
                  (drawn = (CardView)this.drawPile.lastElement()).setPosition(this.slotX[cell], this.slotY);
                  this.drawPile.removeElement(drawn);
                  drawn.faceUp = true;
                  this.slots[cell] = drawn;
                  --cell;
               }
            }

            this.needsRedraw = true;
         }

      }
   }

   /**
    * Re-applies the head of the redo chain and returns it to the undo chain. The parent move is
    * replayed first, then its child automatic moves in recorded order, which is the reverse of
    * undo. Replays use replaying set or direct vector changes, so no new history is written and
    * the rest of the redo chain survives.
    */
   private void redo() {
      if(this.redoHistory != null) {
         TreeNode node = this.redoHistory;
         this.redoHistory = this.redoHistory.transferToFirst(this.undoHistory);
         this.undoHistory = node;
         switch(node.id) {
         case 0:
            // Source and destination are used as recorded. selectedDepth = size minus depth
            // selects the last depth cards of the source again.
            this.fromColumn = true;
            this.selectedColumn = node.subType;
            this.cursorColumn = node.typeId;
            this.selectedDepth = (byte)(this.columns[this.selectedColumn].size() - node.depth);
            this.activateColumn(true);
            break;
         case 1:
         case 3:
         case 6:
         default:
            break;
         // fromColumn false makes activateColumn take the card from slot subType rather than from
         // a column.
         case 2:
            this.fromColumn = false;
            this.selectedColumn = node.subType;
            this.cursorColumn = node.typeId;
            this.activateColumn(true);
            break;
         case 4:
            CardView card = (CardView)this.columns[node.subType].lastElement();
            this.columns[node.subType].removeElement(card);
            card.moveTo(this.slotX[4 + node.depth], this.slotY);
            this.collected.addElement(card);
            break;
         // The drawn card under the collected one, if any, is turned face up. firstMovable drops
         // to it and it is made usable, or, when none remains, the stock is turned without
         // recording a new draw.
         case 5:
            CardView freed = this.slots[node.subType];
            if(node.subType > 1) {
               this.slots[node.subType - 1].faceUp = true;
            }

            freed.moveTo(this.slotX[4 + node.depth], this.slotY);
            this.collected.addElement(freed);
            this.slots[node.subType] = null;
            --this.firstMovable;
            if(this.firstMovable != 0) {
               this.slots[this.firstMovable].selected = true;
               this.slotReady[this.firstMovable] = true;
            } else {
               this.drawFromStock(true);
            }
            break;
         case 7:
            this.drawFromStock(true);
         }

         // Automatic moves are redone after the parent, in the order autoCollect made them,
         // because each needed the position the parent left.
         if(node.children.length > 0) {
            for(int i = 0; i < node.children.length; ++i) {
               TreeNode child = node.children[i];
               switch(child.id) {
               case 4:
                  CardView childCard = (CardView)this.columns[child.subType].lastElement();
                  this.columns[child.subType].removeElement(childCard);
                  childCard.moveTo(this.slotX[4 + child.depth], this.slotY);
                  this.collected.addElement(childCard);
                  break;
               case 5:
                  CardView childFreed = this.slots[child.subType];
                  if(child.subType > 1) {
                     this.slots[child.subType - 1].faceUp = true;
                  }

                  childFreed.moveTo(this.slotX[4 + child.depth], this.slotY);
                  this.collected.addElement(childFreed);
                  this.slots[child.subType] = null;
                  --this.firstMovable;
                  if(this.firstMovable == 0) {
                     this.drawFromStock(true);
                  } else {
                     this.slots[this.firstMovable].selected = true;
                     this.slotReady[this.firstMovable] = true;
                  }
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * Loads the card images and the free_cell and card_marker images, builds all cards and empty
    * containers, and computes the fixed layout from the owner's layoutRects. The deal itself
    * happens later in start.
    */
   public FreeCellGame(MainCanvas canvas, String name) {
      super(canvas, name);
      CardView.loadImages();
      this.freeCellImage = canvas.loadImage("free_cell");
      this.markerImage = canvas.loadImage("card_marker");
      int suit = 0;
      int rank = 0;
      this.index = 3;
      this.cards = new CardView[52];

      int n;
      // Suit and rank counters advance with n, so card n is created with suit n / 13 and rank n %
      // 13; for example n = 27 gives suit 2 and rank 1.
      for(n = 0; n < 52; ++n) {
         this.cards[n] = new CardView();
         this.cards[n].place(suit, rank, n);
         ++rank;
         if(rank > 12) {
            ++suit;
            rank = 0;
         }
      }

      this.slots = new CardView[8];
      this.drawPile = new Vector();
      this.columns = new Vector[7];

      for(n = 0; n < 7; ++n) {
         this.columns[n] = new Vector();
      }

      // Seven 34-pixel-wide cards take 238 pixels. The leftover width of layoutRects[2] is split
      // into seven gaps with CardView.divRound, half a gap becomes the left margin, and the column
      // spacing is a gap plus a card width. For a width of 308 the gap is 70 / 7 = 10, the first
      // column is at layoutRects[0] + 5, and columns are 44 apart.
      this.columnSpacing = canvas.layoutRects[2] - 238;
      this.columnSpacing = CardView.divRound(this.columnSpacing, 7);
      this.columnStartX = canvas.layoutRects[0] + (this.columnSpacing >> 1);
      this.columnSpacing += 34;
      // Columns start below the slot row: a 4-pixel top margin, the 50-pixel card height and an
      // 8-pixel gap.
      this.columnStartY = canvas.layoutRects[1] + 50 + 8 + 4;
      this.slotY = canvas.layoutRects[1] + 4;
      this.slotX = new int[8];
      this.slotReady = new boolean[8];
      // The stock sits above the first column. Drawn-card slots 1 to 3 start one card width plus 2
      // pixels to its right and are 17 pixels apart, half a card, so they overlap as a fan.
      int x = this.columnStartX + 34 + 2;
      this.slotX[0] = this.columnStartX;

      int slot;
      for(slot = 1; slot < 4; ++slot) {
         this.slotX[slot] = x;
         x += 17;
      }

      // Foundations are placed from the right edge leftwards, 36 pixels apart (card width plus 2),
      // with slot 7 rightmost.
      int foundationX = canvas.layoutRects[0] + canvas.layoutRects[2] - this.columnStartX - 34;

      for(slot = 7; slot > 3; --slot) {
         this.slotX[slot] = foundationX;
         foundationX -= 36;
      }

      if(!canvas.musicOnly) {
         canvas.music.stopCurrent();
      }

   }

   /**
    * mode 0 resumes the main save; any other value deals a new game with difficulty mode - 1.
    */
   public final void start(int mode) {
      this.setupGame(mode, false);
   }

   private void setupGame(int mode, boolean fromAutoSave) {
      if(!this.owner.musicOnly) {
         this.owner.music.stopSilently();
      }

      // mode 0 restores a stored position: the main save, or the deal-time save when fromAutoSave
      // is set.
      if(mode == 0) {
         for(int col = 0; col < 7; ++col) {
            this.columns[col].removeAllElements();
         }

         RecordStore store = null;
         ByteArrayInputStream bytes = null;
         DataInputStream in = null;

         try {
            // Record 1 holds the whole position. The reads below must follow saveGame's write
            // order field by field, or every later value is misread.
            store = RecordStore.openRecordStore(!fromAutoSave?saveName:autoSaveName, false);
            bytes = new ByteArrayInputStream(store.getRecord(1));
            in = new DataInputStream(bytes);
            this.difficulty = in.readByte();
            this.runSelected = in.readBoolean();
            this.cursorOnSlots = in.readBoolean();
            this.cursorColumn = in.readByte();
            this.cursorSlot = in.readByte();
            this.selectedColumn = in.readByte();
            this.selectedDepth = in.readByte();
            this.selectedCount = in.readInt();
            this.emptyRunLimit = in.readInt();
            this.runLimit = in.readInt();
            this.autoRank = in.readInt();
            this.fromColumn = in.readBoolean();
            this.firstMovable = in.readInt();

            // Each slot is stored either as -1 for empty, or as a card id followed by its faceUp,
            // selected and compact flags.
            for(int slot = 0; slot < 8; ++slot) {
               byte cardId;
               if((cardId = in.readByte()) == -1) {
                  this.slots[slot] = null;
               } else {
                  this.slots[slot] = this.cards[cardId];
                  this.slots[slot].setPosition(this.slotX[slot], this.slotY);
                  this.slots[slot].faceUp = in.readBoolean();
                  this.slots[slot].selected = in.readBoolean();
                  // When restarting from the deal-time save, the stored selected flag is read but
                  // discarded.
                  if(fromAutoSave) {
                     this.slots[slot].selected = false;
                  }

                  this.slots[slot].compact = in.readBoolean();
               }
            }

            this.drawPile.removeAllElements();
            byte pileSize = in.readByte();

            for(int n = 0; n < pileSize; ++n) {
               byte cardId = in.readByte();
               this.drawPile.addElement(this.cards[cardId]);
               this.cards[cardId].faceUp = in.readBoolean();
               this.cards[cardId].selected = in.readBoolean();
               this.cards[cardId].compact = in.readBoolean();
            }

            for(int slot = 0; slot < 8; ++slot) {
               this.slotReady[slot] = in.readBoolean();
            }

            for(int col = 0; col < 7; ++col) {
               Vector column = this.columns[col];
               byte columnSize = in.readByte();

               for(int n = 0; n < columnSize; ++n) {
                  byte cardId = in.readByte();
                  column.addElement(this.cards[cardId]);
                  this.cards[cardId].faceUp = in.readBoolean();
                  this.cards[cardId].selected = in.readBoolean();
                  this.cards[cardId].compact = in.readBoolean();
               }
            }

            // The undo and redo chains come last, in the format TreeNode.writeLists produced.
            TreeNode[] lists = TreeNode.readLists(in);
            this.undoHistory = lists[0];
            this.redoHistory = lists[1];
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if(store != null) {
               try {
                  store.closeRecordStore();
                  if(in != null) {
                     in.close();
                  }

                  if(bytes != null) {
                     bytes.close();
                  }
               } catch (Exception ignored) {
                  ;
               }
            }

            System.gc();
         }

         // Pile cards that are face down are moved back onto the stock position; any face-up pile
         // card keeps its coordinates.
         byte pileCount = (byte)this.drawPile.size();

         for(int n = 0; n < pileCount; ++n) {
            CardView card;
            if(!(card = (CardView)this.drawPile.elementAt(n)).faceUp) {
               card.setPosition(this.slotX[0], this.slotY);
            }
         }

         this.layoutColumns();
         // moveCursor only acts when it starts from the opposite row, so the saved flag is
         // inverted first and moveCursor then brings the cursor back onto the saved row.
         if(this.cursorOnSlots) {
            this.cursorOnSlots = false;
            this.moveCursor(0);
         } else {
            this.cursorOnSlots = true;
            this.moveCursor(1);
         }
      } else {
         // New deal: the history, all slots and all containers are cleared. Every slot starts
         // ready.
         this.undoHistory = null;
         this.redoHistory = null;
         TreeNode.resetCounts();
         for(int slot = 0; slot < 8; ++slot) {
            this.slots[slot] = null;
            this.slotReady[slot] = true;
         }

         this.runSelected = false;
         this.drawPile.removeAllElements();

         for(int col = 0; col < 7; ++col) {
            this.columns[col].removeAllElements();
         }

         for(int n = 0; n < 52; ++n) {
            this.cards[n].reset();
            this.cards[n].compact = false;
         }

         System.gc();
         int dealt = 0;

         // deal the columns; "selected" marks cards that are already taken
         for(int col = 0; col < 7; ++col) {
            // Column col receives col + 1 cards, 28 cards over the seven columns.
            for(int row = 0; row <= col; ++row) {
               // A pick that is already taken is replaced by the next free id upward, wrapping to
               // 0 when none is free above. For example, a pick of 50 with 50 and 51 taken scans
               // to 52, then restarts at 0 and takes the lowest free id. Since fewer than 52 cards
               // are taken at each pick, a free card is always found.
               byte pick = (byte)MM.randomInRange(0, 51);
               if(this.cards[pick].selected) {
                  for(; pick < 52 && this.cards[pick].selected; ++pick) {
                     ;
                  }

                  if(pick == 52) {
                     for(pick = 0; pick < 52 && this.cards[pick].selected; ++pick) {
                        ;
                     }
                  }
               }

               this.columns[col].addElement(this.cards[pick]);
               this.cards[pick].selected = true;
               ++dealt;
            }
         }

         // the remaining cards form the draw pile
         for(int n = 0; n < 52 - dealt; ++n) {
            // The same probing draws the remaining 52 - 28 = 24 cards, face down on the stock
            // position, into the pile.
            byte pick = (byte)MM.randomInRange(0, 51);
            if(this.cards[pick].selected) {
               for(; pick < 52 && this.cards[pick].selected; ++pick) {
                  ;
               }

               if(pick == 52) {
                  for(pick = 0; pick < 52 && this.cards[pick].selected; ++pick) {
                     ;
                  }
               }
            }

            this.cards[pick].faceUp = false;
            this.cards[pick].setPosition(this.slotX[0], this.slotY);
            this.cards[pick].selected = true;
            this.drawPile.addElement(this.cards[pick]);
         }

         // All 52 flags are cleared so that no card starts play flagged.
         for(int n = 0; n < 52; ++n) {
            this.cards[n].selected = false;
         }

         this.difficulty = mode - 1;
         // Turns the stock for the first time, filling slot 1, or slots 1 to 3 in difficulty 1,
         // and setting firstMovable.
         this.fillSlots();
         this.cursorColumn = 0;
         this.cursorSlot = 0;
         this.selectedColumn = -1;
         this.layoutColumns();
         this.resetLimits();
         this.cursorOnSlots = true;
         this.moveCursor(1);
         // The deal-time save is written first, giving restart a copy of this deal's starting
         // position; the main save follows.
         this.saveGame(true);
         this.saveGame(false);
         // The owner's counter 24 or 26 is incremented, depending on difficulty.
         if(this.difficulty == 0) {
            this.owner.incrementCounter(24);
         } else {
            this.owner.incrementCounter(26);
         }
      }

      this.needsRedraw = true;
      // Runs once immediately: with a foundation still empty, autoRank is 0, so any card with slot
      // value 0 on a column top or on top of the drawn cards starts moving to its foundation.
      this.autoCollect();
   }

   /**
    * Rebuilds the off-screen buffer only when a repaint is pending or a drag is in progress, and
    * otherwise reuses it. It always copies the buffer to the screen and draws the key or touch
    * controls on top. Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER.
    */
   public final void paint(Graphics g) {
      if(this.needsRedraw || GestureTracker.isDragging()) {
         this.needsRedraw = false;
         Graphics buffer;
         (buffer = this.owner.screenBuffer.getGraphics()).drawImage(this.owner.backBuffer, 0, 0, 20);
         // Once tickCount reaches 480, the title is centred vertically within the header height
         // instead of being drawn at the top.
         if(GameCanvas.tickCount >= 480) {
            this.owner.font.drawString(buffer, this.title, GameCanvas.tickCount >> 1, (this.owner.headerH >> 1) - (this.owner.font.lineHeight() >> 1), 17);
         } else {
            this.owner.font.drawString(buffer, this.title, GameCanvas.tickCount >> 1, 0, 17);
         }

         int top = this.slotY;
         // A card back marks the stock only while the pile still has cards.
         if(!this.drawPile.isEmpty()) {
            CardView.drawBack(buffer, this.slotX[0], this.slotY);
         }

         int slot;
         for(slot = 1; slot < 4; ++slot) {
            // Drawn cards are painted here only while not animating; moving cards are drawn later
            // by CardView.paintAll so they appear over the static cards.
            if(this.slots[slot] != null && (this.slots[slot] == null || !this.slots[slot].isMoving())) {
               this.slots[slot].paint(buffer);
            }
         }

         for(slot = 4; slot < 8; ++slot) {
            if(this.slots[slot] != null && (this.slots[slot] == null || !this.slots[slot].isMoving())) {
               this.slots[slot].paint(buffer);
            } else {
               // Empty foundation: a 34 by 50 window of freeCellImage is cut out by clipping, with
               // the image shifted left by 34 * (slot - 2), so slot 4 shows frame 2 and slot 7
               // shows frame 5. The clip is then widened again to 0, 0, tickCount, counter.
               buffer.setClip(this.slotX[slot], top, 34, 50);
               buffer.drawImage(this.freeCellImage, this.slotX[slot] - 34 * (slot + 2 - 4), top, 20);
               buffer.setClip(0, 0, GameCanvas.tickCount, GameCanvas.counter);
            }
         }

         for(int col = 0; col < 7; ++col) {
            int size;
            if((size = this.columns[col].size()) != 0) {
               Vector column = this.columns[col];

               for(int n = 0; n < size; ++n) {
                  CardView card;
                  if(!(card = (CardView)column.elementAt(n)).isMoving()) {
                     card.paint(buffer);
                  }
               }
            }
         }

         CardView.paintAll(buffer);
         // During a drag started on a card, the marker follows the touch, centred (anchor 3 is
         // HCENTER|VCENTER). needsRedraw stays set so every frame is redrawn while the finger
         // moves.
         if(GestureTracker.isDragging() && this.pressX > 0 && this.pressY > 0) {
            buffer.drawImage(this.markerImage, GestureTracker.currentX, GestureTracker.currentY, 3);
            this.needsRedraw = true;
         }
      }

      g.drawImage(this.owner.screenBuffer, 0, 0, 20);
      // Key devices get the cursor and a MENU soft key. Touch devices get the bottom bar, plus the
      // cursor on large screens once key input has taken over.
      if(!this.owner.tsEnabled) {
         this.owner.drawCursor(g);
         this.owner.drawSoftKeyLeft(g, Strings.getString("MENU"), null);
      } else {
         this.owner.drawBottomBar(g);
         if(this.owner.touchLarge && this.owner.pointerConsumed) {
            this.owner.drawCursor(g);
         }
      }

   }

   /**
    * Saves the position, then drops the card containers and images. A won game's main save is
    * deleted after that, so it cannot be resumed.
    */
   public final void leave() {
      this.saveGame(false);

      for(int col = 0; col < 7; ++col) {
         this.columns[col].removeAllElements();
         this.columns[col] = null;
      }

      this.columns = null;
      this.slots = null;
      this.slotReady = null;
      this.cards = null;
      CardView.releaseImages();
      this.freeCellImage = null;
      if(this.won) {
         this.deleteSave();
      }

      System.gc();
      MM.refreshIfIdle();
   }

   private void fillSlots() {
      this.drawFromStock(false);
   }

   /**
    * Turns the stock. Cards in slots 1 to 3 go face down to the end of the pile. Then up to one
    * card (difficulty 0) or three (difficulty 1) are taken from the pile front into slots 1
    * upward. Only the highest filled slot becomes firstMovable and is marked ready; the others are
    * marked not ready. With replaying set, the return of cards is not recorded.
    */
   private void drawFromStock(boolean replaying) {
      byte returned = 0;

      for(int slot = 1; slot < 4; ++slot) {
         if(this.slots[slot] != null) {
            this.slots[slot].faceUp = false;
            this.slots[slot].setPosition(this.slotX[0], this.slotY);
            this.drawPile.addElement(this.slots[slot]);
            this.slots[slot] = null;
            ++returned;
         }
      }

      // Only a turn that sent cards back is recorded, with their count as depth. A turn from empty
      // drawn slots writes no history.
      if(returned > 0 && !replaying) {
         this.recordMove(7, (byte)-1, (byte)-1, returned, false);
      }

      if(!this.drawPile.isEmpty()) {
         int limit = this.difficulty == 0?2:4;

         int slot;
         for(slot = 1; slot < limit && !this.drawPile.isEmpty(); ++slot) {
            this.slots[slot] = (CardView)this.drawPile.elementAt(0);
            this.drawPile.removeElementAt(0);
            this.slots[slot].setPosition(this.slotX[0], this.slotY);
            // Each card starts at the stock and slides out with delay slot - 1, so drawn cards
            // leave one after another.
            this.slots[slot].moveTo(this.slotX[slot], this.slotY, slot - 1);
            this.slots[slot].faceUp = true;
            this.slots[slot].selected = false;
            this.slots[slot].compact = false;
            this.slotReady[slot] = false;
         }

         // slot ends one past the last filled index. Three cards drawn leave slot at 4 and
         // firstMovable at 3; a pile with one card left gives firstMovable 1. A non-empty pile
         // always fills slot 1, so slots[firstMovable] is never null here.
         this.firstMovable = slot - 1;
         this.slots[this.firstMovable].selected = true;
         this.slotReady[this.firstMovable] = true;
         // A cursor on the slot row that lies left of the new top card is moved with a wrapping
         // left step, which rescans from slot 7.
         if(this.cursorOnSlots && this.owner.cursorX < this.slotX[this.firstMovable]) {
            this.stepCursor(2, false);
         }

      }
   }

   /**
    * Re-stacks every column from columnStartY with one common step: the space between columnStartY
    * and layoutRects[3] divided by the tallest column, clamped to 8 to 25 pixels. For example, 260
    * pixels and a 13-card column give 20, while a 40-card column would give 6, raised to 8. All
    * column cards are also turned face up here.
    */
   private void layoutColumns() {
      int tallest = 0;

      for(int col = 0; col < 7; ++col) {
         if(tallest < this.columns[col].size()) {
            tallest = this.columns[col].size();
         }
      }

      if(tallest > 0) {
         this.cardStep = (this.owner.layoutRects[3] - this.columnStartY) / tallest;
      } else {
         this.cardStep = 25;
      }

      if(this.cardStep > 25) {
         this.cardStep = 25;
      }

      if(this.cardStep < 8) {
         this.cardStep = 8;
      }

      int x = this.columnStartX;

      for(int col = 0; col < 7; ++col) {
         int size;
         if((size = this.columns[col].size()) != 0) {
            Vector column = this.columns[col];
            int y = this.columnStartY;

            for(int n = 0; n < size; ++n) {
               CardView card;
               (card = (CardView)column.elementAt(n)).setPosition(x, y);
               card.faceUp = true;
               y += this.cardStep;
            }
         }

         x += this.columnSpacing;
      }

   }

   /**
    * Moves the cursor between rows: direction 0 goes up to the slot row, and 1 goes down to the
    * columns. The return value is true only when direction 1 could stay on the current column.
    */
   private boolean moveCursor(int direction) {
      boolean canLand = false;
      switch(direction) {
      case 0:
         if(!this.cursorOnSlots && !this.runSelected) {
            // With a column card selected, the cursor first tries the foundations from right to
            // left, taking the first occupied one whose selected flag is clear, which
            // setSelectionHighlight leaves only on a foundation that accepts the card.
            if(this.selectedColumn != -1 && this.fromColumn) {
               this.cursorOnSlots = false;

               for(int slot = 7; slot > 3; --slot) {
                  if(this.slots[slot] != null && !this.slots[slot].selected) {
                     this.cursorOnSlots = true;
                     this.cursorSlot = (byte)slot;
                     this.owner.setCursorPos(this.slotX[this.cursorSlot] + 17, this.slotY + 25);
                     break;
                  }
               }

               if(this.cursorOnSlots) {
                  break;
               }
            }

            this.cursorOnSlots = true;
            // Otherwise the cursor goes to the top drawn card. With none drawn, it scans from the
            // right with a single left step; if the cursor position did not change, no slot
            // qualifies and the cursor stays on the columns.
            if(this.firstMovable > 0) {
               this.cursorSlot = (byte)this.firstMovable;
            } else {
               int cursorX = this.owner.cursorX;
               int cursorY = this.owner.cursorY;
               byte savedSlot = this.cursorSlot;
               // 8 makes stepCursor begin its scan at slot 7.
               this.cursorSlot = 8;
               this.stepCursor(2, true);
               if(cursorX == this.owner.cursorX && cursorY == this.owner.cursorY) {
                  this.cursorSlot = savedSlot;
                  this.cursorOnSlots = false;
               }
            }

            if(this.cursorOnSlots) {
               this.owner.setCursorPos(this.slotX[this.cursorSlot] + 17, this.slotY + 25);
            }
         }
         break;
      case 1:
         if(this.cursorOnSlots) {
            this.cursorOnSlots = false;
            // An empty column is a valid stop only when the top drawn card, or the lowest card of
            // the selected run, has slot value 12. A non-empty column is valid when its last card
            // is not flagged selected.
            if(this.columns[this.cursorColumn].size() == 0) {
               if(this.firstMovable > 0 && this.slots[this.firstMovable].slot == 12) {
                  canLand = true;
               }

               // Index size - selectedCount is the lowest card of the selected run, the card that
               // would land on the empty column.
               if(this.fromColumn && this.selectedColumn != -1 && this.columns[this.selectedColumn].size() > 0 && ((CardView)this.columns[this.selectedColumn].elementAt(this.columns[this.selectedColumn].size() - this.selectedCount)).slot == 12) {
                  canLand = true;
               }
            } else if(!((CardView)this.columns[this.cursorColumn].lastElement()).selected) {
               canLand = true;
            }

            if(canLand) {
               this.pointToColumn();
               break;
            }

            int cursorX = this.owner.cursorX;
            int cursorY = this.owner.cursorY;
            byte savedColumn = this.cursorColumn;
            // -1 makes the single right step scan from column 0. An unchanged cursor position
            // means no column qualified, so the cursor returns to the slots.
            this.cursorColumn = -1;
            this.stepCursor(3, true);
            if(cursorX == this.owner.cursorX && cursorY == this.owner.cursorY) {
               this.cursorColumn = savedColumn;
               this.cursorOnSlots = true;
            }
         }
         break;
      default:
         break;
      }

      return canLand;
   }

   /**
    * Moves the cursor left (2) or right (3) to the next acceptable slot or column on its current
    * row. Slots qualify when occupied, at or above firstMovable, ready and not flagged selected.
    * Columns use moveCursor's rules, except that a top drawn card with slot value 12 only makes an
    * empty column acceptable when it is compact. When nothing is found and once is false, the scan
    * restarts from the far end a single time, giving wrap-around.
    */
   private void stepCursor(int direction, boolean once) {
      while(true) {
         boolean found = false;
         switch(direction) {
         case 2:
            if(this.cursorOnSlots) {
               for(int slot = this.cursorSlot - 1; slot >= this.firstMovable; --slot) {
                  if(this.slots[slot] != null && this.slotReady[slot] && !this.slots[slot].selected) {
                     this.cursorSlot = (byte)slot;
                     this.owner.setCursorPos(this.slotX[slot] + 17, this.slotY + 25);
                     found = true;
                     break;
                  }
               }
            } else if(this.cursorColumn > 0) {
               int col;
               for(col = this.cursorColumn - 1; col >= 0; --col) {
                  if(this.columns[col].size() == 0) {
                     if(this.firstMovable > 0 && this.slots[this.firstMovable].slot == 12 && this.slots[this.firstMovable].compact) {
                        found = true;
                        break;
                     }

                     if(this.fromColumn && this.selectedColumn != -1 && this.columns[this.selectedColumn].size() > 0 && ((CardView)this.columns[this.selectedColumn].elementAt(this.columns[this.selectedColumn].size() - this.selectedCount)).slot == 12) {
                        found = true;
                        break;
                     }
                  } else if(!((CardView)this.columns[col].lastElement()).selected) {
                     found = true;
                     break;
                  }
               }

               if(found) {
                  this.cursorColumn = (byte)col;
                  this.pointToColumn();
               }
            }

            if(!found && !once) {
               // 8 or 7 is one past the last index, so the single recursive pass scans from the
               // rightmost slot or column.
               if(this.cursorOnSlots) {
                  this.cursorSlot = 8;
               } else {
                  this.cursorColumn = 7;
               }

               this.stepCursor(2, true);
               return;
            }
            break;
         case 3:
            if(this.cursorOnSlots) {
               for(int slot = this.cursorSlot + 1; slot < 8; ++slot) {
                  if(slot >= this.firstMovable && this.slots[slot] != null && this.slotReady[slot] && !this.slots[slot].selected) {
                     this.cursorSlot = (byte)slot;
                     this.owner.setCursorPos(this.slotX[slot] + 17, this.slotY + 25);
                     found = true;
                     break;
                  }
               }
            } else if(this.cursorColumn < 6) {
               int col;
               for(col = this.cursorColumn + 1; col < 7; ++col) {
                  if(this.columns[col].size() == 0) {
                     if(this.firstMovable > 0 && this.slots[this.firstMovable].slot == 12 && this.slots[this.firstMovable].compact) {
                        found = true;
                        break;
                     }

                     if(this.fromColumn && this.selectedColumn != -1 && this.columns[this.selectedColumn].size() > 0 && ((CardView)this.columns[this.selectedColumn].elementAt(this.columns[this.selectedColumn].size() - this.selectedCount)).slot == 12) {
                        found = true;
                        break;
                     }
                  } else if(!((CardView)this.columns[col].lastElement()).selected) {
                     found = true;
                     break;
                  }
               }

               if(found) {
                  this.cursorColumn = (byte)col;
                  this.pointToColumn();
               }
            }

            if(!found && !once) {
               // -1 makes the next pass start at index 0; the loop repeats with once set instead
               // of recursing.
               if(this.cursorOnSlots) {
                  this.cursorSlot = -1;
               } else {
                  this.cursorColumn = -1;
               }

               once = true;
               direction = 3;
               continue;
            }
            break;
         default:
            break;
         }

         return;
      }
   }

   /**
    * Puts the cursor at the centre of the column's last card, 17 and 25 being half of the 34 by 50
    * card, or at the first card position when the column is empty. Does nothing while the cursor
    * is on the slot row.
    */
   private void pointToColumn() {
      if(!this.cursorOnSlots) {
         if(this.columns[this.cursorColumn].size() == 0) {
            this.owner.setCursorPos(this.columnStartX + this.columnSpacing * this.cursorColumn + 17, this.columnStartY + 25);
         } else {
            CardView last = (CardView)this.columns[this.cursorColumn].lastElement();
            this.owner.setCursorPos(last.x + 17, last.y + 25);
         }

      }
   }

   private void pointToSlot() {
      if(this.cursorOnSlots) {
         this.owner.setCursorPos(this.slotX[this.cursorSlot] + 17, this.slotY + 25);
      }

   }

   /**
    * Re-places the cursor on its current column or slot, for example after an overlay has closed.
    */
   public final void continueGame() {
      this.pointToColumn();
      this.pointToSlot();
   }

   public final void tick() {
      if(SoundPlayer.appPaused) {
         return;
      }

      // While any card animates, the screen keeps repainting and autoMoving blocks most input.
      if(CardView.updateAll()) {
         this.autoMoving = true;
         this.needsRedraw = true;
      } else if(this.autoMoving) {
         if(this.collected.size() > 0) {
            for(int n = 0; n < this.collected.size(); ++n) {
               CardView card = (CardView)this.collected.elementAt(n);
               this.slots[4 + card.kind] = card;
            }

            this.collected.removeAllElements();
         }

         // autoCollect either starts further automatic moves, which keep autoMoving set through
         // the updateAll check below, or reports that neither columns nor a drawn card remain,
         // which counts as a win.
         if(this.autoCollect()) {
            this.deleteSave();
            this.won = true;
            this.needsRedraw = true;
            this.autoMoving = false;
            return;
         }

         this.selectedColumn = -1;
         // cursorOnSlots is forced true so setSelectionHighlight clears all flags even though
         // selectedColumn is -1; otherwise it would return early. The saved value is then
         // restored.
         boolean wasOnSlots = this.cursorOnSlots;
         this.cursorOnSlots = true;
         this.setSelectionHighlight(false, (CardView)null);
         this.cursorOnSlots = wasOnSlots;
         this.layoutColumns();
         this.resetLimits();
         this.pointToColumn();
         if(!CardView.updateAll()) {
            this.autoMoving = false;
         }

         this.needsRedraw = true;
      }

      // After a win the history is discarded.
      if(this.won) {
         this.undoHistory = null;
         this.redoHistory = null;
         TreeNode.resetCounts();
      }

      if(this.won && !this.autoMoving) {
         if(!this.owner.musicOnly) {
            this.owner.music.play(13, 1);
         }

         this.owner.showListMenuKeep(8, null, this.owner.font.wrap(Strings.getString("WIN_MSG"), this.owner.layoutRects[4]), new String[]{Strings.getString("OK")});
         if(this.difficulty == 0) {
            this.owner.incrementCounter(25);
         } else {
            this.owner.incrementCounter(27);
         }

      } else {
         // Records whether key input was inactive before this tick. A pending key (anything but
         // 999999) switches the owner to key input.
         boolean wasUnconsumed = !this.owner.pointerConsumed;
         if(GameCanvas.lastKey != 999999) {
            this.owner.pointerConsumed = true;
         }

         if(this.owner.tsEnabled) {
            this.pointerPressed(GestureTracker.currentX, GestureTracker.currentY);
         }

         // Game keys: 0 undo, 1 redo, 2 and 3 move to the slot row or the column row, 4 and 5 step
         // left or right, 6 and 7 grow the selected run, 8 and 9 shrink it, 10 is the action, 11
         // turns the stock, 12 and 13 open the pause menu.
         switch(((GameCanvas)this.owner).toGameKey(GameCanvas.lastKey)) {
         case 0:
            if(!this.autoMoving) {
               this.clearSelectionState();
               this.undo();
               this.unlockCells();
            }
            break;
         case 1:
            if(!this.autoMoving) {
               this.clearSelectionState();
               this.redo();
               this.unlockCells();
            }
            break;
         case 2:
            if(!this.autoMoving) {
               // On large touch screens, the first key press after touch use only snaps the cursor
               // back onto its current column or slot; later presses move it.
               if(this.owner.touchLarge && this.owner.tsEnabled && this.owner.pointerConsumed) {
                  this.pointToColumn();
                  this.pointToSlot();
                  if(wasUnconsumed) {
                     break;
                  }
               }

               this.moveCursor(0);
            }
            break;
         case 3:
            if(!this.autoMoving) {
               if(this.owner.touchLarge && this.owner.tsEnabled && this.owner.pointerConsumed) {
                  this.pointToColumn();
                  this.pointToSlot();
                  if(wasUnconsumed) {
                     break;
                  }
               }

               this.moveCursor(1);
            }
            break;
         case 4:
            if(!this.autoMoving) {
               if(this.owner.touchLarge && this.owner.tsEnabled && this.owner.pointerConsumed) {
                  this.pointToColumn();
                  this.pointToSlot();
                  if(wasUnconsumed) {
                     break;
                  }
               }

               this.stepCursor(2, false);
            }
            break;
         case 5:
            if(!this.autoMoving) {
               if(this.owner.touchLarge && this.owner.tsEnabled && this.owner.pointerConsumed) {
                  this.pointToColumn();
                  this.pointToSlot();
                  if(wasUnconsumed) {
                     break;
                  }
               }

               this.stepCursor(3, false);
            }
            break;
         case 6:
         case 7:
            if(!this.autoMoving) {
               if(this.owner.touchLarge && this.owner.tsEnabled && this.owner.pointerConsumed) {
                  this.pointToColumn();
                  this.pointToSlot();
                  if(wasUnconsumed) {
                     break;
                  }
               }

               if(!this.cursorOnSlots && this.selectedColumn >= 0) {
                  this.shiftSelection(0);
               }
            }
            break;
         case 8:
         case 9:
            if(!this.autoMoving) {
               if(this.owner.touchLarge && this.owner.tsEnabled && this.owner.pointerConsumed) {
                  this.pointToColumn();
                  this.pointToSlot();
                  if(wasUnconsumed) {
                     break;
                  }
               }

               if(!this.cursorOnSlots && this.selectedColumn >= 0) {
                  this.shiftSelection(1);
               }
            }
            break;
         case 10:
            if(!this.autoMoving) {
               if(this.owner.touchLarge && this.owner.tsEnabled && this.owner.pointerConsumed) {
                  this.pointToColumn();
                  this.pointToSlot();
                  if(wasUnconsumed) {
                     break;
                  }
               }

               // The action key works on the row the cursor is on: a slot selects, drops or
               // cancels through placeSelected, and a column does the same through activateColumn.
               if(this.cursorOnSlots) {
                  this.placeSelected(false);
               } else {
                  this.activateColumn(false);
               }
            }
            break;
         case 11:
            if(!this.autoMoving && !this.drawPile.isEmpty()) {
               this.clearSelectionState();
               this.drawFromStock(false);
               this.needsRedraw = true;
            }
            break;
         case 12:
         case 13:
            if(!this.autoMoving) {
               this.owner.showPauseMenu();
            }
         }

         // 999999 marks that no key is pending, so each key acts once.
         GameCanvas.lastKey = 999999;
      }
   }

   /**
    * Drops any pending selection before undo, redo or a stock turn. It clears compact on every
    * column card and on slots 0 to 3, recomputes the flags with no selection, re-lays the columns
    * and resets the limits.
    */
   private void clearSelectionState() {
      CardView card;
      for(int col = 0; col < this.columns.length; ++col) {
         if(this.columns[col].size() > 0) {
            for(int n = 0; n < this.columns[col].size(); ++n) {
               if((card = (CardView)this.columns[col].elementAt(n)).compact) {
                  card.compact = false;
               }
            }
         }
      }

      for(int slot = 0; slot < 4; ++slot) {
         if((card = this.slots[slot]) != null && card.compact) {
            card.compact = false;
         }
      }

      this.selectedColumn = -1;
      // cursorOnSlots is forced true for the same reason as in tick: with selectedColumn at -1,
      // setSelectionHighlight would otherwise return before clearing the flags.
      boolean wasOnSlots = this.cursorOnSlots;
      this.cursorOnSlots = true;
      this.setSelectionHighlight(false, (CardView)null);
      this.cursorOnSlots = wasOnSlots;
      this.layoutColumns();
      this.resetLimits();
      this.pointToColumn();
   }

   /**
    * Any drawn card with another drawn card above it loses its selected flag and its ready flag,
    * so only the top drawn card remains a cursor target. With slots 1 to 3 filled, slots 1 and 2
    * become not ready.
    */
   private void unlockCells() {
      for(int slot = 2; slot < 4; ++slot) {
         if(this.slots[slot] != null) {
            this.slots[slot - 1].selected = false;
            this.slotReady[slot - 1] = false;
         }
      }

   }

   /**
    * Writes the whole position as one record, in the order setupGame reads it: the scalar state,
    * eight slots (-1, or an id plus three flags), the pile, eight ready flags, seven columns each
    * as a size plus cards, and then both history chains. toAutoSave selects the deal-time store,
    * and an emulator writes to the store svgm instead. Failures are ignored.
    */
   private void saveGame(boolean toAutoSave) {
      RecordStore store = null;
      ByteArrayOutputStream bytes = null;
      DataOutputStream out = null;

      try {
         store = RecordStore.openRecordStore(AppGuard.isEmulator()?"svgm":(!toAutoSave?saveName:autoSaveName), true);
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         out.writeByte(this.difficulty);
         out.writeBoolean(this.runSelected);
         out.writeBoolean(this.cursorOnSlots);
         out.writeByte(this.cursorColumn);
         out.writeByte(this.cursorSlot);
         out.writeByte(this.selectedColumn);
         out.writeByte(this.selectedDepth);
         out.writeInt(this.selectedCount);
         out.writeInt(this.emptyRunLimit);
         out.writeInt(this.runLimit);
         out.writeInt(this.autoRank);
         out.writeBoolean(this.fromColumn);
         out.writeInt(this.firstMovable);

         for(int slot = 0; slot < 8; ++slot) {
            if(this.slots[slot] == null) {
               out.writeByte(-1);
            } else {
               out.writeByte(this.slots[slot].id);
               out.writeBoolean(this.slots[slot].faceUp);
               out.writeBoolean(this.slots[slot].selected);
               out.writeBoolean(this.slots[slot].compact);
            }
         }

         int size = this.drawPile.size();
         out.writeByte(size);

         CardView card;
         for(int n = 0; n < size; ++n) {
            card = (CardView)this.drawPile.elementAt(n);
            // Ids and container sizes fit in one byte because there are only 52 cards.
            out.writeByte((byte)card.id);
            out.writeBoolean(card.faceUp);
            out.writeBoolean(card.selected);
            out.writeBoolean(card.compact);
         }

         for(int slot = 0; slot < 8; ++slot) {
            out.writeBoolean(this.slotReady[slot]);
         }

         for(int col = 0; col < 7; ++col) {
            Vector column;
            int columnSize = (column = this.columns[col]).size();
            out.writeByte(columnSize);

            for(int n = 0; n < columnSize; ++n) {
               card = (CardView)column.elementAt(n);
               out.writeByte((byte)card.id);
               out.writeBoolean(card.faceUp);
               out.writeBoolean(card.selected);
               out.writeBoolean(card.compact);
            }
         }

         TreeNode.writeLists(out, this.undoHistory, this.redoHistory);
         byte[] data = bytes.toByteArray();
         // The first save to a store adds record 1; later saves overwrite it, since record ids in
         // a new record store start at 1.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception ignored) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
               if(out != null) {
                  out.close();
               }

               if(bytes != null) {
                  bytes.close();
               }
            } catch (Exception ignored) {
               ;
            }
         }

         System.gc();
      }

   }

   /**
    * choice 0 deals a new game at the current difficulty, because setupGame takes difficulty + 1
    * as mode. Any other choice reloads the deal-time save, replaying the current deal from its
    * start, and bumps the same per-difficulty counter as a new deal.
    */
   public final void restart(int choice) {
      if(choice == 0) {
         this.setupGame(this.difficulty + 1, false);
      } else {
         this.setupGame(0, true);
         if(this.difficulty == 0) {
            this.owner.incrementCounter(24);
         } else {
            this.owner.incrementCounter(26);
         }
      }

   }

   public final void resume() {
   }

   /**
    * Removes only the main save; the deal-time save is kept.
    */
   public final void deleteSave() {
      try {
         RecordStore.deleteRecordStore(saveName);
      } catch (Exception ignored) {
         ;
      }
   }

   /**
    * Handles the action on the slot row. On an empty slot it drops the selection there. On an
    * occupied slot it selects a drawn card, cancels that selection, or sends the selection to a
    * foundation. With replaying set, foundation moves are not recorded.
    */
   private void placeSelected(boolean replaying) {
      CardView card;
      // Dropping on an empty slot writes no history. Undo of a drawn-card-to-column move uses this
      // path to put the card back.
      if(this.slots[this.cursorSlot] == null) {
         if(this.selectedColumn == -1) {
            return;
         }

         if(this.fromColumn) {
            card = (CardView)this.columns[this.selectedColumn].lastElement();
            this.columns[this.selectedColumn].removeElementAt(this.columns[this.selectedColumn].size() - 1);
            this.slots[this.cursorSlot] = card;
            card.moveTo(this.slotX[this.cursorSlot], this.slotY);
            card.compact = false;
         } else {
            // Slot to slot: the source was the top drawn card, so firstMovable drops, and either
            // the next drawn card becomes usable or, when none is left, the stock is turned.
            this.slots[this.selectedColumn].compact = false;
            this.slots[this.selectedColumn].moveTo(this.slotX[this.cursorSlot], this.slotY);
            this.slots[this.cursorSlot] = this.slots[this.selectedColumn];
            this.slots[this.selectedColumn] = null;
            --this.firstMovable;
            if(this.firstMovable == 0) {
               this.drawFromStock(false);
            } else {
               this.slots[this.firstMovable].selected = true;
               this.slotReady[this.firstMovable] = true;
            }
         }

         this.needsRedraw = true;
         this.selectedColumn = -1;
      } else {
         // Nothing selected yet: only a drawn card at or above firstMovable can be picked;
         // foundations (indexes above 3) and covered drawn cards are refused.
         if(this.selectedColumn == -1) {
            if(this.cursorSlot > 3 || this.cursorSlot < this.firstMovable) {
               return;
            }

            this.selectedColumn = this.cursorSlot;
            this.slots[this.cursorSlot].compact = true;
            this.fromColumn = false;
            this.setSelectionHighlight(true, this.slots[this.cursorSlot]);
         } else if(this.cursorSlot == this.selectedColumn && !this.fromColumn) {
            this.slots[this.cursorSlot].compact = false;
            this.setSelectionHighlight(false, (CardView)null);
            this.selectedColumn = -1;
         } else if(this.cursorSlot > 3) {
            if(this.fromColumn) {
               card = (CardView)this.columns[this.selectedColumn].lastElement();
               if(!replaying) {
                  // Records the source column as subType and the card's kind as depth, which is
                  // what undo uses to find foundation 4 + kind again.
                  this.recordMove(4, (byte)-1, this.selectedColumn, (byte)card.kind, false);
               }

               this.columns[this.selectedColumn].removeElementAt(this.columns[this.selectedColumn].size() - 1);
               card.moveTo(this.slotX[this.cursorSlot], this.slotY);
               card.compact = false;
               this.collected.addElement(card);
            } else {
               if(!replaying) {
                  this.recordMove(5, (byte)-1, this.selectedColumn, (byte)this.slots[this.selectedColumn].kind, false);
               }

               this.slots[this.selectedColumn].compact = false;
               this.slots[this.selectedColumn].moveTo(this.slotX[this.cursorSlot], this.slotY);
               this.collected.addElement(this.slots[this.selectedColumn]);
               this.slots[this.selectedColumn] = null;
               --this.firstMovable;
               if(this.firstMovable == 0) {
                  this.drawFromStock(false);
               } else {
                  this.slots[this.firstMovable].selected = true;
                  this.slotReady[this.firstMovable] = true;
               }
            }

            this.selectedColumn = -1;
         }

         this.needsRedraw = true;
      }
   }

   /**
    * Handles the action on a column. With nothing selected, it selects the last card or a run
    * ending there. With a column run selected, it cancels on the same column or moves the run
    * here. With a slot card selected, it moves that card here. With replaying set, nothing is
    * recorded.
    */
   private void activateColumn(boolean replaying) {
      Vector column = this.columns[this.cursorColumn];
      if(this.selectedColumn == -1) {
         int depth;
         if((depth = column.size()) == 0) {
            return;
         }

         CardView top = (CardView)column.lastElement();
         if(depth == 1) {
            top.compact = true;
            this.selectedDepth = 0;
         } else {
            // When the foundation of the top card's kind ends with the card just below it (id -
            // 1), only the top card is selected, so it can go straight up. Otherwise, and on small
            // touch screens in all cases, the selection grows upward over the run.
            boolean followsFoundation = false;
            if(this.slots[4 + top.kind] != null && this.slots[4 + top.kind].id == top.id - 1) {
               followsFoundation = true;
               depth = column.size() - 2;
            }

            if(!followsFoundation || this.owner.touchSmall) {
               depth = column.size() - 2;

               // extend the selection upwards over the stackable run
               CardView below;
               // With slot values 9, 8 and 7 of alternating colour groups at indexes 2, 3 and 4 of
               // a five-card column, depth starts at 3, the loop passes 3 and 2, and it stops at
               // 1, whose card does not take the 9. That gives selectedDepth 2 and a three-card
               // run, and top ends as the 9.
               for(; depth >= 0 && isStackable(below = (CardView)column.elementAt(depth), top); top = below, --depth) {
                  ;
               }
            }

            this.selectedDepth = (byte)(depth + 1);
         }

         this.selectedColumn = this.cursorColumn;
         this.fromColumn = true;
         this.setSelectionHighlight(true, top);
         // Walks pairs of neighbouring cards down from the column start until the touch y falls
         // between them, dropping each compact card it passes with shiftSelection(1), so the run
         // starts at the touched card.
         if(this.owner.touchSmall && column.size() > 1) {
            int next = 2;
            CardView upper = (CardView)column.elementAt(0);
            CardView lower = (CardView)column.elementAt(1);

            while(GestureTracker.currentY < upper.y || GestureTracker.currentY > lower.y) {
               if(upper.compact) {
                  this.shiftSelection(1);
               }

               upper = lower;
               if(next >= column.size()) {
                  break;
               }

               lower = (CardView)column.elementAt(next);
               ++next;
            }
         }

         this.needsRedraw = true;
      } else if(this.fromColumn) {
         if(this.cursorColumn == this.selectedColumn) {
            this.setSelectionHighlight(false, (CardView)null);
            this.selectedColumn = -1;
         } else {
            // Validity is not checked here; it rests on the selected flags that
            // setSelectionHighlight puts on columns that cannot take the run. Each moved card
            // lands 25 pixels below the previous one and starts 3 frames later, and setSize then
            // cuts the moved cards off the source.
            Vector source = this.columns[this.selectedColumn];
            int y = this.columnStartY;
            int x = this.columnStartX + this.columnSpacing * this.cursorColumn;
            if(column.size() > 0) {
               CardView last = (CardView)column.lastElement();
               y = last.y + 25;
            }

            int delay = 0;
            if(!replaying) {
               this.recordMove(0, this.cursorColumn, this.selectedColumn, (byte)(this.columns[this.selectedColumn].size() - this.selectedDepth), false);
            }

            for(int n = this.selectedDepth; n < source.size(); ++n) {
               CardView moved;
               (moved = (CardView)source.elementAt(n)).compact = false;
               moved.moveTo(x, y, delay);
               this.columns[this.cursorColumn].addElement(moved);
               y += 25;
               delay += 3;
            }

            this.columns[this.selectedColumn].setSize(this.selectedDepth);
         }

         this.needsRedraw = true;
      } else {
         // Drawn-card-to-column move, recorded as one card from slot selectedColumn to column
         // cursorColumn.
         if(!replaying) {
            this.recordMove(2, this.cursorColumn, this.selectedColumn, (byte)1, false);
         }

         int y = this.columnStartY;
         int x = this.columnStartX + this.columnSpacing * this.cursorColumn;
         if(column.size() > 0) {
            CardView last = (CardView)column.lastElement();
            y = last.y + 25;
         }

         CardView moved = this.slots[this.selectedColumn];
         moved.compact = false;
         this.slots[this.selectedColumn] = null;
         column.addElement(moved);
         moved.moveTo(x, y, 0);
         // A drawn source hands over to the next drawn card or turns the stock. A foundation
         // source instead exposes the card with id one lower as the new foundation top.
         if(this.selectedColumn < 4) {
            --this.firstMovable;
            if(this.firstMovable == 0) {
               this.drawFromStock(false);
            } else {
               this.slots[this.firstMovable].selected = true;
               this.slotReady[this.firstMovable] = true;
            }
         } else {
            this.slots[this.selectedColumn] = this.cards[moved.id - 1];
         }

         this.needsRedraw = true;
      }
   }

   /**
    * Recomputes selectedCount and marks the selected run compact. It then flags every slot and
    * every other column's face-up cards as unable to take target (selected true) or able (false).
    * With highlight false, every such flag is cleared and empty slots become ready again.
    */
   private void setSelectionHighlight(boolean highlight, CardView target) {
      if(this.cursorOnSlots) {
         // On the slot row a selection is counted as one card.
         this.selectedCount = 1;
      } else {
         if(this.selectedColumn < 0) {
            return;
         }

         Vector selected = this.columns[this.selectedColumn];
         int size = selected.size();
         this.selectedCount = size - this.selectedDepth;

         for(int n = this.selectedDepth; n < size; ++n) {
            ((CardView)selected.elementAt(n)).compact = highlight;
         }
      }

      boolean multiple;
      if(highlight) {
         multiple = this.selectedCount > 1;
         this.runSelected = this.selectedCount > 1;
      } else {
         multiple = false;
         this.runSelected = false;
      }

      // Empty slots can take only a single card, so they are ready unless several are selected.
      for(int slot = 0; slot < 8; ++slot) {
         if(this.slots[slot] == null) {
            this.slotReady[slot] = !multiple;
         } else if(!this.slots[slot].compact) {
            boolean locked;
            // The test reduces to highlight and slot >= 4. A foundation accepts only a single card
            // of its kind whose slot value is one higher than its top; a top of 4 accepts that
            // kind's 5. Occupied slots 0 to 3 are flagged whenever something is selected.
            if(highlight && (!highlight || slot >= 4)) {
               locked = this.selectedCount > 1 || target.kind != this.slots[slot].kind || target.slot != this.slots[slot].slot + 1;
            } else if(highlight) {
               locked = true;
            } else {
               locked = multiple;
            }

            this.slots[slot].selected = locked;
         }
      }

      // Every column except the source gets one flag for its face-up cards from the end upward.
      // The flag is set when target cannot lie on the last card, or when the run is longer than
      // runLimit.
      for(int col = 0; col < 7; ++col) {
         Vector column;
         if((column = this.columns[col]).size() != 0 && (col != this.selectedColumn || this.cursorOnSlots)) {
            CardView last = (CardView)column.lastElement();
            boolean locked;
            if(highlight) {
               locked = !isStackable(last, target) || this.selectedCount > this.runLimit;
            } else {
               locked = false;
            }

            CardView card;
            for(int n = column.size() - 1; n >= 0 && (card = (CardView)column.elementAt(n)).faceUp; --n) {
               card.selected = locked;
            }
         }
      }

   }

   private void resetLimits() {
      this.emptyRunLimit = 52;
      this.runLimit = 52;
   }

   /**
    * Moves at most the top drawn card and one last card per column to the foundations, choosing
    * only cards whose slot value equals autoRank, and records each move as a child of the current
    * undo head. Returns true only when there is no drawn top card and every column is empty.
    */
   private boolean autoCollect() {
      boolean cleared = true;
      // autoRank becomes the first rank that some foundation top is below, which is one more than
      // the lowest top. Tops of 3, 5, 4 and 3 give 4. If every top is already 12, nothing breaks
      // the loop and autoRank keeps its previous value.
      if(this.slots[4] != null && this.slots[5] != null && this.slots[6] != null && this.slots[7] != null) {
         for(int rank = 1; rank <= 12; ++rank) {
            if(this.slots[4].slot < rank || this.slots[5].slot < rank || this.slots[6].slot < rank || this.slots[7].slot < rank) {
               this.autoRank = rank;
               break;
            }
         }
      } else {
         // While any foundation is empty, autoRank is 0, so only cards with slot value 0 are
         // collected.
         this.autoRank = 0;
      }

      if(this.firstMovable > 0 && this.slots[this.firstMovable] != null) {
         cleared = false;
         // The foundation's top is not checked. Because foundations fill in order, a card of value
         // autoRank that is not yet on its foundation can only belong to one that ends at autoRank
         // - 1.
         if(this.slots[this.firstMovable].slot == this.autoRank) {
            this.slots[this.firstMovable].moveTo(this.slotX[4 + this.slots[this.firstMovable].kind], this.slotY);
            this.collected.addElement(this.slots[this.firstMovable]);
            this.recordMove(5, (byte)-1, (byte)this.firstMovable, (byte)this.slots[this.firstMovable].kind, true);
            this.slots[this.firstMovable] = null;
            --this.firstMovable;
            if(this.firstMovable == 0) {
               this.drawFromStock(false);
               this.needsRedraw = true;
            } else {
               this.slots[this.firstMovable].selected = true;
               this.slotReady[this.firstMovable] = true;
            }
         }
      }

      for(int col = 0; col < 7; ++col) {
         if(this.columns[col].size() > 0) {
            cleared = false;
            CardView last;
            if((last = (CardView)this.columns[col].lastElement()).slot == this.autoRank) {
               last.moveTo(this.slotX[4 + last.kind], this.slotY);
               this.collected.addElement(last);
               this.columns[col].removeElementAt(this.columns[col].size() - 1);
               this.recordMove(4, (byte)-1, (byte)col, (byte)last.kind, true);
            }
         }
      }

      return cleared;
   }

   /**
    * Changes the size of the selected column run by one card: direction 0 adds the card above the
    * current lowest one, and direction 1 drops the lowest one.
    */
   private void shiftSelection(int direction) {
      Vector column = this.columns[this.selectedColumn];
      switch(direction) {
      case 0:
         // Grow only when the card above the lowest selected one is face up and can take it;
         // otherwise the depth is restored.
         if(this.selectedDepth != 0) {
            CardView current = (CardView)column.elementAt(this.selectedDepth);
            --this.selectedDepth;
            CardView above;
            if(isStackable(above = (CardView)column.elementAt(this.selectedDepth), current)) {
               this.setSelectionHighlight(true, above);
               this.needsRedraw = true;
               this.cursorColumn = this.selectedColumn;
               this.pointToColumn();
            } else {
               ++this.selectedDepth;
            }
         }
         break;
      case 1:
         // Shrink only while more than the last card is selected. The old lowest card is unmarked
         // first, because setSelectionHighlight only marks cards from the new depth down.
         if(this.selectedDepth != column.size() - 1) {
            CardView current = (CardView)column.elementAt(this.selectedDepth);
            current.compact = false;
            ++this.selectedDepth;
            this.setSelectionHighlight(true, (CardView)column.elementAt(this.selectedDepth));
            this.needsRedraw = true;
            this.cursorColumn = this.selectedColumn;
            this.pointToColumn();
         }
         break;
      default:
         break;
      }

   }

   // true when "lower" may lie on "upper": opposite colours and one rank lower
   private static boolean isStackable(CardView upper, CardView lower) {
      // Face-down cards never accept. Kinds 0 and 1 form one colour group and 2 and 3 the other:
      // slot values 7 and 6 of kinds 0 and 3 stack, but of kinds 0 and 1 they do not.
      if(!upper.faceUp) {
         return false;
      } else {
         return (upper.kind < 2 && lower.kind >= 2 || upper.kind >= 2 && lower.kind < 2) && upper.slot - lower.slot == 1;
      }
   }

   /**
    * Tests whether empty column col is a valid stop by placing the cursor next to it and taking
    * one non-wrapping step toward it; columns below 3 are approached from the right and the rest
    * from the left. Returns true when the step lands exactly on col. cursorColumn is left wherever
    * the step ended, even on failure.
    */
   private boolean tryStepColumn(int col) {
      if(col < 3) {
         this.cursorColumn = (byte)(col + 1);
         this.stepCursor(2, true);
      } else {
         this.cursorColumn = (byte)(col - 1);
         this.stepCursor(3, true);
      }

      return this.cursorColumn == col;
   }

   /**
    * Handles touch in two phases reported by GestureTracker. A press picks up a card or run, and
    * the release that follows drops it on another column or slot, or taps a bottom-bar button.
    * Card actions are carried out by sending key code 53, the MIDP 5 key, to the owner. Returns
    * true when the touch was used.
    */
   public final boolean pointerPressed(int x, int y) {
      // Half the gap between columns widens each column's hit area on both sides.
      int margin = (this.columnSpacing - 34) / 2;
      if(super.pointerPressed(x, y)) {
         return true;
      }

      // Release phase.
      if(GestureTracker.justStopped()) {
         // A release that ends a drag which had reached the bottom bar is swallowed, so it does
         // not trigger a bar button.
         if(this.scrollLock) {
            this.scrollLock = false;
            this.pointerHeld = false;
            return false;
         }

         // A release in the bottom strip, one tile high, hits a bar button. Quarters of tickCount
         // are the x limits: pause menu, help, undo and redo, from left to right.
         if(GestureTracker.currentY >= GameCanvas.counter - this.owner.getTileH()) {
            int quarter = GameCanvas.tickCount >> 2;
            int half = GameCanvas.tickCount >> 1;
            this.pointerHeld = false;
            if(GestureTracker.currentX <= quarter) {
               if(this.autoMoving) {
                  return false;
               }

               this.owner.showPauseMenu();
               return true;
            } else if(GestureTracker.currentX <= half) {
               if(this.autoMoving) {
                  return false;
               }

               this.owner.showHelp(this.index);
               return true;
            } else if(GestureTracker.currentX <= half + quarter) {
               if(this.autoMoving) {
                  return false;
               }

               this.clearSelectionState();
               this.undo();
               this.unlockCells();
               return true;
            } else {
               if(this.autoMoving) {
                  return false;
               }

               this.clearSelectionState();
               this.redo();
               this.unlockCells();
               return true;
            }
         }

         this.pressX = 0;
         this.pressY = 0;
         this.pointerHeld = false;
         if(this.autoMoving) {
            return false;
         }

         for(int col = 0; col < 7; ++col) {
            Vector column;
            if((column = this.columns[col]).size() == 0) {
               // An empty column takes a drop only if a single step would accept it, or if the
               // cursor is on the slots and the top drawn card has slot value 12.
               if(x >= this.columnStartX + this.columnSpacing * col - margin && x <= this.columnStartX + this.columnSpacing * col + 34 + margin && y >= this.columnStartY) {
                  if(!this.tryStepColumn(col) && (!this.cursorOnSlots || this.firstMovable <= 0 || this.slots[this.firstMovable].slot != 12)) {
                     return false;
                  }

                  // The action is sent only when a selection from another column or a slot is
                  // waiting, or when the selection is on this column while the cursor is on the
                  // slots.
                  if(this.selectedColumn >= 0 && col != this.selectedColumn || col == this.selectedColumn && this.cursorOnSlots) {
                     this.cursorOnSlots = false;
                     this.cursorColumn = (byte)col;
                     ((GameCanvas)this.owner).keyPressed(53);
                  }

                  return true;
               }
            } else {
               CardView last = (CardView)column.lastElement();
               if(x >= last.x - margin && x < last.x + 34 + margin) {
                  int top = this.columnStartY;
                  // On small touch screens the whole column height counts as a hit; otherwise only
                  // the last card's area does.
                  if(!this.owner.touchSmall) {
                     top = last.y;
                  }

                  if(y >= top && y <= last.y + 50) {
                     if(!last.selected) {
                        // Release on an unflagged last card: drop a waiting selection from
                        // elsewhere, cancel a selection on this column unless this same press had
                        // just made it, or act when the cursor was on the slots.
                        if(this.selectedColumn >= 0 && col != this.selectedColumn || col == this.selectedColumn && last.compact && !this.pressedOnSelected || col == this.selectedColumn && this.cursorOnSlots) {
                           this.cursorOnSlots = false;
                           this.cursorColumn = (byte)col;
                           ((GameCanvas)this.owner).keyPressed(53);
                        }

                        this.pressedOnSelected = false;
                        return true;
                     }

                     // A flagged last card cannot take the selection, so the release is refused.
                     this.pressedOnSelected = false;
                     return false;
                  }

                  if(col == this.selectedColumn) {
                     this.pressedOnSelected = false;
                  }
               } else if(col == this.selectedColumn) {
                  this.pressedOnSelected = false;
               }
            }
         }

         int top = this.slotY;
         // Slots are not hit-tested while a multi-card run is selected, since no slot takes more
         // than one card.
         if(!this.runSelected) {
            for(int slot = 0; slot < 8; ++slot) {
               if(this.slots[slot] == null) {
                  if(x >= this.slotX[slot] && x <= this.slotX[slot] + 34 && y >= top && y <= top + 50) {
                     if(slot >= 4) {
                        return true;
                     }

                     if(slot == 0) {
                        return true;
                     }
                  }
               } else {
                  CardView card = this.slots[slot];
                  if(x >= this.slotX[slot] && x <= this.slotX[slot] + 34 && y >= top && y <= top + 50) {
                     if(!card.selected) {
                        if(slot >= this.firstMovable) {
                           // Same rules as for columns: drop, cancel unless just selected by this
                           // press, or act when the cursor was on the columns.
                           if(this.selectedColumn >= 0 && slot != this.selectedColumn || slot == this.selectedColumn && card.compact && !this.pressedOnSlot || slot == this.selectedColumn && !this.cursorOnSlots) {
                              this.cursorOnSlots = true;
                              this.cursorSlot = (byte)slot;
                              ((GameCanvas)this.owner).keyPressed(53);
                           }

                           this.pressedOnSlot = false;
                           return true;
                        }
                     } else if(slot >= this.firstMovable) {
                        this.pressedOnSlot = false;
                        return false;
                     }
                  } else if(slot == this.selectedColumn) {
                     this.pressedOnSlot = false;
                  }
               }
            }
         }
      } else if(GestureTracker.isPressed()) {
         // pointerHeld makes only the first report of a press act.
         if(this.pointerHeld) {
            return false;
         }

         this.pointerHeld = true;
         this.pressedOnSlot = false;
         if(this.autoMoving) {
            return false;
         }

         for(int col = 0; col < 7; ++col) {
            Vector column;
            if((column = this.columns[col]).size() == 0) {
               if(x >= this.columnStartX + this.columnSpacing * col - margin && x <= this.columnStartX + this.columnSpacing * col + 34 + margin && y >= this.columnStartY) {
                  if(!this.tryStepColumn(col) && (!this.cursorOnSlots || this.firstMovable <= 0 || this.slots[this.firstMovable].slot != 12)) {
                     return false;
                  }

                  if(this.selectedColumn == -1 || col == this.selectedColumn) {
                     this.cursorOnSlots = false;
                     this.cursorColumn = (byte)col;
                     ((GameCanvas)this.owner).keyPressed(53);
                  }

                  return true;
               }
            } else {
               CardView last = (CardView)column.lastElement();
               if(x >= last.x - margin && x < last.x + 34 + margin) {
                  int top = this.columnStartY;
                  if(!this.owner.touchSmall) {
                     top = last.y;
                  }

                  if(y >= top && y <= last.y + 50) {
                     if(!last.selected) {
                        // Pick up only when nothing is selected or this column is the source, and
                        // the last card is not yet compact. pressedOnSelected stops the matching
                        // release from cancelling the new selection.
                        if((this.selectedColumn == -1 || col == this.selectedColumn) && !last.compact) {
                           this.cursorOnSlots = false;
                           this.cursorColumn = (byte)col;
                           ((GameCanvas)this.owner).keyPressed(53);
                           this.pressedOnSelected = true;
                        }

                        // Remembering the card position arms the drag marker in paint.
                        this.pressX = last.x;
                        this.pressY = last.y;
                        return true;
                     }

                     if(last.compact) {
                        this.pressX = last.x;
                        this.pressY = last.y;
                     }

                     return false;
                  }

                  // Dragging over a selected column: touching at or above its last card extends
                  // the run, and touching below shrinks it. This is skipped when the touch is
                  // within the slot row over columns 3 and up, where the foundations lie.
                  if(last.compact) {
                     if(y > this.slotY + 50 || this.cursorColumn < 3) {
                        if(y <= last.y) {
                           this.shiftSelection(0);
                        } else {
                           this.shiftSelection(1);
                        }
                     }

                     // A drag inside the bottom strip with the column's end within 150 pixels of
                     // it sets scrollLock, so its release is not taken as a bar button.
                     if(GestureTracker.currentY >= GameCanvas.counter - this.owner.getTileH() && last.y + 150 >= GameCanvas.counter - this.owner.getTileH()) {
                        this.scrollLock = true;
                     }
                  }
               }
            }
         }

         int top = this.slotY;
         if(!this.runSelected) {
            for(int slot = 0; slot < 8; ++slot) {
               if(this.slots[slot] == null) {
                  if(x >= this.slotX[slot] && x <= this.slotX[slot] + 34 && y >= top && y <= top + 50) {
                     if(slot >= 4) {
                        return true;
                     }

                     // A tap on the empty stock position sends key code 48, the MIDP 0 key.
                     if(slot == 0) {
                        ((GameCanvas)this.owner).keyPressed(48);
                        return true;
                     }
                  }
               } else {
                  CardView card = this.slots[slot];
                  if(x >= this.slotX[slot] && x <= this.slotX[slot] + 34 && y >= top && y <= top + 50) {
                     // Presses on foundations are consumed without action; dropping onto them is
                     // handled on release.
                     if(slot >= 4) {
                        return true;
                     }

                     if(!card.selected) {
                        if(slot >= this.firstMovable) {
                           // Pick up a drawn card only when nothing is selected or it is the
                           // selected slot, and it is not yet compact. pressedOnSlot protects the
                           // new selection from the release.
                           if((this.selectedColumn == -1 || slot == this.selectedColumn) && !card.compact) {
                              this.cursorOnSlots = true;
                              this.cursorSlot = (byte)slot;
                              ((GameCanvas)this.owner).keyPressed(53);
                              this.pressedOnSlot = true;
                           }

                           this.pressX = card.x;
                           this.pressY = card.y;
                           return true;
                        }
                     } else if(slot >= this.firstMovable) {
                        this.pressX = card.x;
                        this.pressY = card.y;
                        return false;
                     }
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Starts track 14 looping (-1) when sound is on and nothing is playing.
    */
   public final void restartMusic() {
      if(SoundPlayer.enabled && !this.owner.music.isPlaying()) {
         this.owner.music.play(14, -1);
      }

   }
}
