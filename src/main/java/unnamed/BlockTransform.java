package unnamed;

/**
 * One step applied to a block; the bitsliced stages do their work on a shared {@link CipherState}.
 */
interface BlockTransform
{
   /**
    * Stages shown here leave both arrays untouched and work on their state.
    */
   void transform(byte[] input, byte[] output);
}
