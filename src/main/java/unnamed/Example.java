/*
 * Fills all 165 long fields of a fresh CipherState from a Random seeded by the first argument. It
 * then runs the three bitsliced stages in sequence on that one state and prints each field as
 * sixteen hex digits.
 */
package unnamed;

import java.util.Random;

/**
 * Runs the three stages in order on one state filled from a seeded Random, and prints every word.
 */
final class Example
{
   public static void main(String[] args) throws ReflectiveOperationException
   {
      if (args.length == 0)
      {
         System.err.println("usage: java -cp target/classes unnamed.Example <seed>");
         // The test checks for exit status 2 and a usage line when no seed is given.
         System.exit(2);
      }
      CipherState state = new CipherState();
      Random random = new Random(Long.parseLong(args[0]));
      for (int i = 0; i <= 164; i++)
      {
         CipherState.class.getDeclaredField("slice" + i).setLong(state, random.nextLong());
      }
      BlockTransform[] stages =
      {
         new BitsliceTransform(state, (byte) 0),
         new BitsliceTransform2(state, (byte) 0),
         new BitsliceTransform3(state, (byte) 0)
      };
      for (BlockTransform stage : stages)
      {
         stage.transform(new byte[0], new byte[0]);
      }
      for (int i = 0; i <= 164; i++)
      {
         long word = CipherState.class.getDeclaredField("slice" + i).getLong(state);
         System.out.printf("slice%d %016x%n", i, word);
      }
   }
}
