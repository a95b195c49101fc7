/*
 * Holds an index, label, texture anchor and visibility flag without behaviour.
 */
package app.gfx;

public class Marker {

   public int index;
   String label;
   public TextureData anchor;
   boolean visible;

}// end Marker
