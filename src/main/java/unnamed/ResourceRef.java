/*
 * Holds a rectangle whose id comes from the PointerCanvas counter, and loads resource bytes by id,
 * building some ids from a base entry plus an optional patch.
 */
package unnamed;

public class ResourceRef
{
  public int id;
  public int x;
  public int y;
  public int width;
  public int height;
  int[] hitBox;

  private ResourceRef(int y, int width, int height, byte flag)
  {
    x = 0;
    this.y = y;
    this.width = width;
    this.height = height;
    id = PointerCanvas.getIdCounter();
    PointerCanvas.nextId();
  }

  ResourceRef(int y, int width, int height)
  {
    this(y, width, height, (byte)0);
  }

  public ResourceRef() {}

  public static byte[] loadResource(int id)
  {
    byte[] data;
    // Matching ids use their low 15 bits as an index: indexTable[index] is loaded recursively, and
    // indexTable[index + 2] is merged on if non-null.
    if((id & 0x1f000000) == 100663296
            && (id & 0xff0000) == 0)
    {
      int index = id & 0x7fff;
      byte[] baseData = loadResource(ResourceCache.indexTable[index]);
      byte[] patchData = ResourceCache.loadBytes(ResourceCache.indexTable[index + 2]);
      data = baseData;
      if(patchData != null)
      {
        data = ByteArrays.merge(baseData, patchData);
      }
    } else
    {
      data = ResourceCache.loadBytes(id);
    }
    return data;
  }
}
