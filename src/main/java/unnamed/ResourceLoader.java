/*
 * Reads one resource pack from the JAR into a byte array once, then serves images and data streams
 * out of it. Each entry is found through OffsetTable.offsets[resource][subId], which points at a
 * four-byte big-endian length followed by that many bytes. loadImage, loadImageData and
 * openDataStream each load the pack first, read this length into the shared lastImageLength, and
 * then use the bytes after it. Failures are rethrown as an IOException carrying the original
 * exception's text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Utility to load a resource.  Handles input of a set of resource collections and
 * parses the appropriate location.
 */
public final class ResourceLoader
{

   private static int lastImageLength;
   public static DataInputStream currentStream = null;
   private static byte[] packData = null;
   private static int packLength = -1;
   private static int loadedPackLength = -1;

   /**
    * Assembles nbytes bytes from index, most significant first: for bytes 00 00 01 02 the shifts
    * are 24, 16, 8 and 0, giving 258. Masking with 0xff keeps negative bytes from sign-extending.
    */
   private static int readBigEndianInt(byte src[], int index, int nbytes)
   {
      int rc = 0;
      for (int i = index; i < index + nbytes; i++)
      {
         int shiftbits = index + nbytes - 1 - i;
         rc |= (0xff & src[i]) << (shiftbits * 8);
      }
      return rc;
   }

   public static Image loadImage(int resource, int subId) throws Exception
   {
      try
      {
         if (resource == -1 || subId == -1)
         {
            throw new IOException("Not a valid reosurce");
         }
         loadResourcePack(resource);
         int start = OffsetTable.offsets[resource][subId];
         lastImageLength = readBigEndianInt(packData, start, 4);

         start += 4;
         return Image.createImage(packData, start, lastImageLength);
      }
      catch (IllegalArgumentException e)  // retry with a copy of the image bytes
      {
         // If decoding straight from the shared pack array throws IllegalArgumentException, the
         // entry is copied into its own array and decoded again; a second failure reports the
         // first exception's text.
         try
         {
            byte[] imageData;
            return Image.createImage(imageData = loadImageData(resource, subId), 0, imageData.length);
         }
         catch (Throwable e2)
         {
            throw new IOException(e.toString());
         }
      }
      catch (Throwable e)
      {
         throw new IOException(e.toString());
      }
   }

   private static byte[] loadImageData(int resource, int subId) throws Exception
   {
      try
      {
         loadResourcePack(resource);
         int start = OffsetTable.offsets[resource][subId];
         lastImageLength = readBigEndianInt(packData, start, 4);
         start += 4;
         byte[] ret = new byte[lastImageLength];
         System.arraycopy(packData, start, ret, 0, lastImageLength);
         return ret;
      }
      catch (Throwable e)
      {
         throw new IOException(e.toString());
      }
   }

   private static void loadResourcePack(int resource) throws Throwable
   {
      try
      {
         // The pack is read on the first call only, and later calls reuse packData whatever
         // resource is passed.
         if (packData == null)
         {

            String fname;

            fname = "all";
            packLength = 94029;
            fname = "/" + fname + ".pk";

            DataInputStream in = new DataInputStream(((new Object()).getClass()).getResourceAsStream(fname));
            // Any earlier buffer is dropped and the collector is run before the large array is
            // allocated.
            packData = null;
            System.gc();
            Thread.sleep(200);
            packData = new byte[packLength];
            loadedPackLength = packLength;
            // a single read may return only part of the pack
            int total = 0;
            int count;
            // Reads until packLength bytes are in or the stream ends, so a shorter file leaves the
            // rest of the array zero.
            while (total < packLength && (count = in.read(packData, total, packLength - total)) > 0)
            {
               total += count;
            }
            in.close();
         }
      }
      catch (Throwable t)
      {
         throw t;
      }
   }

   public static DataInputStream openDataStream(int resource, int subId) throws IOException
   {
      try
      {
         if (resource == -1 || subId == -1)
         {
            throw new IOException("Not a valid reosurce");
         }
         loadResourcePack(resource);
         int start = OffsetTable.offsets[resource][subId];
         lastImageLength = readBigEndianInt(packData, start, 4);
         // The stream covers only this entry, starting after its length prefix, and is also kept
         // in currentStream.
         currentStream = new DataInputStream(new ByteArrayInputStream(packData, start + 4, lastImageLength));
         return currentStream;
      }
      catch (Throwable e)
      {
         throw new IOException(e.toString());
      }
   }
}
