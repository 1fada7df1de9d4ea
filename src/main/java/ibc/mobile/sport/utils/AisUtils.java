package ibc.mobile.sport.utils;

public class AisUtils {

    /**
     * Scales degrees to 1/10000 minute units and reads the int's bit string. A string of exactly
     * size bits with a leading 1 is decoded as a size-bit two's complement negative. Anything else
     * returns the input unchanged.
     */
    public static Double getAISCoordinate(double encodedCoord, int size){
        Double ret = 0.0D;
        Double douCoord = encodedCoord * 600000.0D;
        // toBinaryString has no leading zeros, so its length equals size only when the top bit of
        // the field is set.
        String bitString = Integer.toBinaryString(douCoord.intValue());

        if(bitString.length() == size){
            String primerBit =  bitString.substring(0,1);
            String complemento = bitString.substring(1);

            if(primerBit.equals("1")) {//Bit de signo negativo
                char[] chars = complemento.toCharArray();
                for(int i = 0; i < chars.length; i++){
                    if(chars[i] == '0')
                        chars[i] = '1';
                    else if (chars[i] == '1')
                        chars[i] = '0';
                }
                // The magnitude is the inverted bits plus one. For the 4-bit "1110", "110" inverts
                // to "001" = 1, plus 1 gives 2, so the result is -2 / 10000 / 60 degrees.
                String temp =  Integer.parseInt(new String(chars),2)+ Integer.parseInt("1",2)+"";
                Integer myInt = Integer.parseInt(temp);
                ret = (-myInt/ 10000d  / 60d);
            }
            else
            if(primerBit.equals("0")) //Bit de signo positivo
                ret = encodedCoord;
        }
        else
            ret = encodedCoord;
        return ret;
    }

    /**
     * Same decoding without the size check. The sign is read from the first character of the
     * binary string only when it holds all 32 bits of the int.
     */
    public static Double getAISCoordinate(double encodedCoord){
        Double ret = 0.0D;
        Double douCoord = encodedCoord * 600000.0D;
        String bitString = Integer.toBinaryString(douCoord.intValue());
        String primerBit =  bitString.substring(0,1);
        String complemento = bitString.substring(1);

        if(bitString.length() == Integer.SIZE && primerBit.equals("1")) {//Bit de signo negativo
            char[] chars = complemento.toCharArray();
            for(int i = 0; i < chars.length; i++){
                if(chars[i] == '0')
                    chars[i] = '1';
                else if (chars[i] == '1')
                    chars[i] = '0';
            }
            String temp =  Integer.parseInt(new String(chars),2)+ Integer.parseInt("1",2)+"";
            Integer myInt = Integer.parseInt(temp);
            ret = (-myInt/ 10000d  / 60d);
        }
        else
        if(bitString.length() < Integer.SIZE || primerBit.equals("0")) //Bit de signo positivo
            ret = encodedCoord;
        return ret;
    }

    /**
     * Raw AIS rate of turn to degrees per minute, computed as (raw / 4.733)^2 with raw's sign. For
     * example, raw 20 gives 17.86, rounded to 18. The values 0, 127, -127 and 128 return 0.
     */
    public static int getDecodedRot(double rot_raw)
    {
        if (rot_raw == 0)
            return (int)rot_raw;

        if (rot_raw == 128 || rot_raw == -127 || rot_raw == 127) // special values without a usable rate of turn
            return 0;
        double rot_decoded = Math.pow(rot_raw / 4.733, 2);
        if (rot_raw < 0)
            rot_decoded *= -1;

        return (int)Math.round(rot_decoded);
    }

    /**
     * Keeps the sign of the rate. For example, 18 gives about 20.08 and -18 about -20.08.
     */
    public static double encodeRot(double sensorRot)
    {
        return Math.signum(sensorRot) * Math.sqrt(Math.abs(sensorRot)) * 4.733;
    }
}
