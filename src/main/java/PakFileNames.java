/**
 * Resource paths of the PAK files, indexed by PAK number.
 */
public interface PakFileNames {
  
  /** PAK file paths. */
  public static final String[] PAK_FILE_PATHS = {
    "/0.pak",
    "/1.pak",
    "/2.pak",
    "/3.pak",
    "/4.pak",
    "/5.pak",
    "/6.pak",
    "/7.pak",
    "/8.pak",
    "/9.pak",
    "/10.pak",
    "/11.pak",
  };
}
