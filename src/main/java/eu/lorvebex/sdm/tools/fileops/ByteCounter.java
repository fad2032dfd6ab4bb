package eu.lorvebex.sdm.tools.fileops;

public class ByteCounter {
  // -1 until a first non-negative amount has been added
  public long bytes;

  public ByteCounter() {
    super();
    bytes = -1;
  }

  public final void add(long bytes) {
    // A negative first amount is added to -1 rather than replacing it.
    if (this.bytes == -1 && bytes >= 0) this.bytes = bytes;
    else this.bytes += bytes;
  }
}
