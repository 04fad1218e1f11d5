package eu.velvevo.commons.util.coder;

public class Utf8Coder
{
   /**
    * Decodage d'une suite de byte en UTF8
    *
    * @param pInput
    * @param pInOffset
    * @param pInLenght
    * @param pOutput
    * @param pOutOffset
    * @param pOutLength
    * @return Le nombre de caractères décodés (Attention: n'as rien à voir avec le nombre de bytes lus!)
    */
   public static int decode(byte[] pInput, int pInOffset, int pInLenght, char[] pOutput, int pOutOffset, int pOutLength)
   {
      final int pInOffsetEnd = pInOffset + pInLenght;
      int vInIndex = pInOffset;
      int vOutIndex = pOutOffset;

      while (vInIndex < pInOffsetEnd)
      {
         final int vByte = pInput[vInIndex++] & 0xFF;

         // The top three bits of the lead byte pick the sequence length: 0..5 is a single byte, 6
         // is a two-byte lead, 7 a three-byte lead.
         switch (vByte >>> 5)
         {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               {
                  // 0 .. 0x7F.
                  pOutput[vOutIndex++] = (char) (vByte & 0x7F);
                  break;
               }

            case 6:
               {
                  if (vInIndex + 1 > pInOffsetEnd)
                  {
                     return -1;
                  }
                  final int vHigh = vByte & 0x1F;
                  final int vLow = pInput[vInIndex++] & 0x3F;
                  pOutput[vOutIndex++] = (char) ((vHigh << 6) | vLow);
                  break;
               }

            case 7:
               {
                  // Four-byte sequences are not handled; with assertions off their bits would be
                  // merged into a wrong char.
                  assert (vByte & 0x10) == 0 : "UTF8Decoder does not handle 32-bit characters"; //$NON-NLS-1$
                  if (vInIndex + 2 > pInOffsetEnd)
                  {
                     return -1;
                  }
                  final int vTop = vByte & 0x0F;
                  final int vMid = pInput[vInIndex++] & 0x3F;
                  final int vLow = pInput[vInIndex++] & 0x3F;
                  final int vCodeUnit = (vTop << 12 | vMid << 6 | vLow);
                  pOutput[vOutIndex++] = (char) vCodeUnit;
                  break;
               }

         }

         // Output length would be exceeded by the next char
         if (vOutIndex - pOutOffset >= pOutLength && vInIndex < pInOffsetEnd)
         {
            return -1;
         }
      }
      // Returns chars written, usually fewer than bytes read: three bytes can give one char.
      return vOutIndex - pOutOffset;
   }

   public static int encode(char[] pInput, int pInOffset, int pInLenght, byte[] pOutput, int pOutOffset, int pOutLength)
   {
      return -1;
   }
}
