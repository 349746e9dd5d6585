/*
 * Each check starts from the same fixed state, runs one stage or all three in sequence, and
 * compares all 165 fields with the named section of stage-vectors.txt. The single-stage checks
 * also require both passed arrays to come back unchanged.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Checks each stage alone, and the three in order on one state, against the gate-by-gate answers
 * in stage-vectors.txt, and that the example asks for its seed when none is given.
 */
class BitsliceTransformTest
{
   /**
    * Counts fields slice0 to slice164, the same range the example fills and prints.
    */
   private static final int WORDS = 165;

   @Test
   void stage1() throws Exception
   {
      checkStageAlone("stage 1", state -> new BitsliceTransform(state, (byte) 0));
   }

   @Test
   void stage2() throws Exception
   {
      checkStageAlone("stage 2", state -> new BitsliceTransform2(state, (byte) 0));
   }

   @Test
   void stage3() throws Exception
   {
      checkStageAlone("stage 3", state -> new BitsliceTransform3(state, (byte) 0));
   }

   @Test
   void threeStagesInOrderOnOneState() throws Exception
   {
      CipherState state = input();
      new BitsliceTransform(state, (byte) 0).transform(new byte[0], new byte[0]);
      new BitsliceTransform2(state, (byte) 0).transform(new byte[0], new byte[0]);
      new BitsliceTransform3(state, (byte) 0).transform(new byte[0], new byte[0]);
      assertWords("stages 1 2 3", state);
   }

   @Test
   void exampleWithoutSeedPrintsUsage() throws Exception
   {
      // The example runs in a separate JVM because it calls System.exit, which would end the test
      // run if called in process.
      Process example = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "unnamed.Example").start();
      // Standard error is read to its end before waiting, and serves as the failure message for
      // both assertions.
      String error = new String(example.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(2, example.waitFor(), error);
      assertTrue(error.startsWith("usage: "), error);
   }

   private static void checkStageAlone(String section, Function<CipherState, BlockTransform> stage)
         throws Exception
   {
      CipherState state = input();
      // Arrays of differing lengths with known contents are compared afterwards to show the stage
      // leaves them as they were.
      byte[] in = {1, 2, 3};
      byte[] out = {4, 5, 6, 7};
      stage.apply(state).transform(in, out);
      assertWords(section, state);
      assertArrayEquals(new byte[] {1, 2, 3}, in, "input array changed");
      assertArrayEquals(new byte[] {4, 5, 6, 7}, out, "output array changed");
   }

   /** The input rule of stage-vectors.txt: slice<i> = (i + 1) * 0x9E3779B97F4A7C15L. */
   private static CipherState input() throws Exception
   {
      CipherState state = new CipherState();
      for (int i = 0; i < WORDS; i++)
      {
         // Multiplication wraps modulo 2^64, so slice0 gets 0x9E3779B97F4A7C15 and slice1 gets
         // 0x3C6EF372FE94F82A once the carry out of bit 63 is dropped.
         word(i).setLong(state, (i + 1) * 0x9E3779B97F4A7C15L);
      }
      return state;
   }

   private static void assertWords(String section, CipherState state) throws Exception
   {
      List<Long> expected = section(section);
      // A missing or misnamed section yields an empty list, so this count check fails with a clear
      // message before any index is read.
      assertEquals(WORDS, expected.size(), "words in section [" + section + "]");
      for (int i = 0; i < WORDS; i++)
      {
         assertEquals(expected.get(i).longValue(), word(i).getLong(state), "slice" + i);
      }
   }

   private static List<Long> section(String name) throws Exception
   {
      List<Long> words = new ArrayList<>();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            BitsliceTransformTest.class.getResourceAsStream("stage-vectors.txt"), StandardCharsets.UTF_8)))
      {
         boolean inSection = false;
         for (String line = reader.readLine(); line != null; line = reader.readLine())
         {
            if (line.startsWith("["))
            {
               // Any header line resets the flag, so a section ends at the next header, and a
               // repeated header would append a second run of words.
               inSection = line.equals("[" + name + "]");
            }
            else if (inSection && !line.isBlank() && !line.startsWith("#"))
            {
               // Unsigned parsing lets values with the top bit set be stored as negative longs,
               // matching what getLong returns.
               words.add(Long.parseUnsignedLong(line.trim(), 16));
            }
         }
      }
      return words;
   }

   private static Field word(int i) throws NoSuchFieldException
   {
      return CipherState.class.getDeclaredField("slice" + i);
   }
}
