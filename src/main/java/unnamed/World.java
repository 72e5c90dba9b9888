package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

import phone.Midlet;

// The butterfly minigame's tile map: two layers of tile numbers, drawn as TiledLayers from the
// tile sheet ButterflyGame.levelBackground (tile n is the n-th tile of the image), with the view's
// top-left corner at map pixel (scrollX, scrollY).
public final class World {
  public static World level = new World();
  public int scrollX;
  public int scrollY;
  public int tileSize;
  // [layer][y][x]: layer 0 the ground, layer 1 drawn over it; 255 = empty.
  public short[][][] tiles;
  private int tileHeight;
  private TiledLayer[] layers;

  // A map file holds layer 0 then layer 1, each rows x cols unsigned bytes, row by row.
  public void load(String map, int tw, int th, int cols, int rows) {
    tileSize = tw;
    tileHeight = th;
    tiles = new short[2][rows][cols];
    try {
      DataInputStream in = new DataInputStream(Midlet.openResource("/res/" + map));
      for (int l = 0; l < 2; l++) {
        for (int y = 0; y < rows; y++) {
          for (int x = 0; x < cols; x++) {
            tiles[l][y][x] = (short) in.readUnsignedByte();
          }
        }
      }
      in.close();
    } catch (IOException e) {
      throw new RuntimeException("Map " + map + " not loaded");
    }
  }

  // Makes the layers from tiles; TiledLayer numbers tiles from 1 and 0 leaves a cell empty.
  public void build() {
    layers = new TiledLayer[2];
    for (int l = 0; l < 2; l++) {
      layers[l] = new TiledLayer(tiles[l][0].length, tiles[l].length, ButterflyGame.levelBackground.image, tileSize, tileHeight);
      for (int y = 0; y < tiles[l].length; y++) {
        for (int x = 0; x < tiles[l][y].length; x++) {
          if (tiles[l][y][x] != 255) {
            layers[l].setCell(x, y, tiles[l][y][x] + 1);
          }
        }
      }
    }
  }

  public void scroll(int dx, int dy) {
    scrollX += dx;
    scrollY += dy;
  }

  public void render(Graphics g) {
    for (int l = 0; l < 2; l++) {
      layers[l].setPosition(-scrollX, -scrollY);
      layers[l].paint(g);
    }
  }
}
