/*
 * Decodes sensor packets from up to ClientRegistry.maxClients clients into per-client float rows,
 * turns them into display text and pushes both to MainTabActivity.updateSensorData.
 * parseSensorData is the entry point: status packets carry a battery percentage or a charge value,
 * while data packets are cut into fixed-size records that decodeSensorRecord converts. CO2
 * readings become millivolts and then a concentration through one of five exponential curves,
 * picked by the first reading from that client. Building display text also sets per-client sensor
 * flags, and those flags later choose charging thresholds. Helpers convert hex strings, build
 * 20-slot text packets and load raw image resources.
 */
package tw.org.raldetec.datatransform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.control_activity.MainTabActivity;
import tw.org.raldetec.morsensor_3.CO2ViewActivity_3;

public class DataTransform
{
  /**
   * One row of nine values per client; each new reading overwrites its row, and the row is passed
   * by reference to the UI.
   */
  static float[][] values = new float[ClientRegistry.maxClients][9];
  static short[] buffer = new short[20];
  static float voltage;
  public static boolean isCharging = false;
  public static short powerPercentage = 0;
  static List<Bitmap> bitmaps = new ArrayList();
  public static boolean imageLoading = false;
  /**
   * Records start this many bytes into a data packet, and the same count is left off the end.
   */
  private static short headerLength = 4;
  static short[] frameStep;
  public static boolean[] isAlcoholSensor;
  public static boolean[] isIriSensor;
  public static boolean[] isCo2Sensor;
  public static int[] sampleCounts;
  public static float[] firstVoltages;
  
  static {
    
    // Every per-client array uses the same maxClients length, so clientIndex must be below it
    // everywhere in this class.
    frameStep = new short[ClientRegistry.maxClients];
    isAlcoholSensor = new boolean[ClientRegistry.maxClients];
    isIriSensor = new boolean[ClientRegistry.maxClients];
    isCo2Sensor = new boolean[ClientRegistry.maxClients];
    sampleCounts = new int[ClientRegistry.maxClients];
    firstVoltages = new float[ClientRegistry.maxClients];
  }

  //將兩個byte結合為一組
  public static int combineBytes(byte high, byte low)
  {
    // Masking with 0xFF stops sign extension, so (0x12, 0xAB) gives 0x12AB = 4779 and (0xFF, 0xFF)
    // gives 65535, never a negative value.
    return (high & 0xFF) << 8 | low & 0xFF;
  }

  private static String buildDisplayText(short sensorType, float[] sensorValues, int clientIndex, byte[] rawSensorBuffer) {
    // Type codes arrive as signed bytes widened to short, hence the negative cases. In case 20 the
    // flags are tested in the order alcohol, CO2, IRI, so a client flagged both alcohol and IRI
    // uses -320.
    switch (sensorType) {
	    case 20:
		    // Charging thresholds depend on the kind of sensor attached to this client
		    return (DataTransform.isAlcoholSensor[clientIndex]) ? (sensorValues[0] >= -320 ? "充電中" : "未充電") :
		    		(DataTransform.isCo2Sensor[clientIndex]) ? (sensorValues[0] >= -320 ? "充電中" : "未充電") : 
		    		(DataTransform.isIriSensor[clientIndex]) ? (sensorValues[0] >= -40 ? "充電中" : "未充電") : 
		    			(sensorValues[0] >= 0 ? "充電中" : "未充電");
	    case 44:
	    	return (int) sensorValues[0] + " %";
	    case 82:
	    	return "Red: " + (int) sensorValues[0] + "\nGreen: "
					+ (int) sensorValues[1] + "\nBlue: " + (int) sensorValues[2];
	    case -92:
	    	return "dB: " + sensorValues[0] + "\nMax: "
					+ sensorValues[1] + "\nAvg: " + sensorValues[2];
	    case -64:
	    	return "UV: " + sensorValues[2];
	    case -124:
	    	return "CO:\n" + sensorValues[0];
	    case -56:
	    	// An IRI reading marks the client, so later case 20 packets use the -40 threshold; the
	    	// CO2 and alcohol cases below do the same for -320.
	    	DataTransform.isIriSensor[clientIndex] = true;
	    	return "IRI:" + sensorValues[0] + "%";
	    case -88:
	    	// Truncates to two decimals: 1.23789 becomes 123 / 100.0 = 1.23.
	    	return "PIR:\n" + (int) (sensorValues[0] * 100) /100.0f;
	    case -122:
	    	DataTransform.isCo2Sensor[clientIndex] = true;
	    	return "CO2:\n" + sensorValues[0];
	    case -96:
	    	return "SpO2: " + sensorValues[4] + "\nHR: "
					+ sensorValues[5] + "\nPG: " + (int)sensorValues[6] + "%";
	    case -60:
	    	return "IrD:\n" + sensorValues[0];
	    case -58:
	    	return "USD:\n" + sensorValues[0];
	    case -48:
	    	return "GryoX: " + sensorValues[0] + "\nGryoY: "
					+ sensorValues[1] + "\nGryoZ: " + sensorValues[2];
	    case -18:
	    	return "Pressure: " + sensorValues[0];
	    case -94:
	    	DataTransform.isAlcoholSensor[clientIndex] = true;
	    	return "Alcohol:\n" + sensorValues[0];
	    case -120:
	    	return "Pressure:\n" + sensorValues[0] + "\nTemp:\n" + (int) (sensorValues[1] * 100) / 100.0f;
	    case -128:
	    	return "Temp: " + sensorValues[0] + "\nHumi: " + sensorValues[1] + "\n";
      default:
	    	return "未充電";
    }
  }

  public static void setButtonImage(Context context, ImageButton imageButton, int resourceId)
  {
    // Decodes the raw resource at 16 bits per pixel with RGB_565, which drops any alpha; a failure
    // when closing the stream is ignored.
    imageLoading = false;
    InputStream inputStream = context.getResources().openRawResource(resourceId);
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    decodeOptions.inJustDecodeBounds = false;
    decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    decodeOptions.inPurgeable = true;
    decodeOptions.inInputShareable = true;
    imageButton.setImageBitmap(BitmapFactory.decodeStream(inputStream, null, decodeOptions));
    try {
      inputStream.close();
    } catch (IOException e) {
    }
  }
	public static void setViewImage(Context context, ImageView imageView, int resourceId) {
		InputStream inputStream = context.getResources().openRawResource(
				resourceId);
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inJustDecodeBounds = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOptions.inPurgeable = true;
		decodeOptions.inInputShareable = true;
		// Unlike setButtonImage, this stretches the bitmap to fill the view and leaves
		// imageLoading untouched.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream, null,
				decodeOptions));
		try {
			inputStream.close();
		} catch (IOException e) {
		}
	}
  public static int packetCount = 0;
  static boolean ready = false;

  private static void decodeSensorRecord(String hexDump, byte[] sensorBuffer, int offset, int sensorType, int clientIndex)
  {
    switch (sensorType) {
	    case -122:
	        DataTransform.sampleCounts[clientIndex]++;
	        // Turns a 12-bit reading into millivolts on a 3300 scale: raw 2048 gives 2048 / 4096 *
	        // 3300 = 1650.
	        DataTransform.voltage = combineBytes(sensorBuffer[offset],
	                  sensorBuffer[(offset + 1)])
	                  / 4096.0F * 3300.0F;

	        // Only the first sample of each client is stored, so the curve chosen from it is used
	        // for every later sample of that client.
	        if (DataTransform.sampleCounts[clientIndex] == 1) {
	          DataTransform.firstVoltages[clientIndex] = DataTransform.voltage;
	        }

	        // The first reading selects the conversion curve
	        if (DataTransform.firstVoltages[clientIndex] <= 1800.0f) {
	          // Example: a first reading of 1650 is at most 1800, so the value is 1.18e6 *
	          // exp(-0.00427 * 1650) ≈ 1.18e6 * 0.000871 ≈ 1028.
	          DataTransform.values[clientIndex][0] = ((float)(1.18d * Math.pow(10.0d, 6.0d) * Math.exp(DataTransform.voltage * -0.00427d)));
	        }
	        else if ((DataTransform.firstVoltages[clientIndex] > 1800.0f) && (DataTransform.firstVoltages[clientIndex] <= 2200.0f)) {
	          DataTransform.values[clientIndex][0] = ((float)(3.118d * Math.pow(10.0d, 6.0d) * Math.exp(DataTransform.voltage * -0.004099d)));
	        }
	        else if ((DataTransform.firstVoltages[clientIndex] > 2200.0f) && (DataTransform.firstVoltages[clientIndex] <= 2700.0f)) {
	          DataTransform.values[clientIndex][0] = ((float)(1.147d * Math.pow(10.0d, 7.0d) * Math.exp(DataTransform.voltage * -0.003789d)));
	        }
	        else if ((DataTransform.firstVoltages[clientIndex] > 2700.0f) && (DataTransform.firstVoltages[clientIndex] <= 2900.0f)) {
	          DataTransform.values[clientIndex][0] = ((float)(2.884d * Math.pow(10.0d, 7.0d) * Math.exp(DataTransform.voltage * -0.003787d)));
	        }
	        else if (DataTransform.firstVoltages[clientIndex] > 2900.0f)
	        {
	          DataTransform.values[clientIndex][0] = ((float)(1.43d * Math.pow(10.0d, 8.0d) * Math.exp(DataTransform.voltage * -0.004074d)));
	        }

	      // Only type -122 produces an update; other types fall to default and leave the row
	      // unchanged.
	      MainTabActivity.updateSensorData((short) -122, clientIndex, buildDisplayText((short) -122, DataTransform.values[clientIndex], clientIndex, sensorBuffer), DataTransform.values[clientIndex]);
	      break;
	    default:
	      break;
    }
  }

  public static void updatePowerPercentage(byte[] bytes){
    // Byte 6 is signed, so raw values above 127 become negative here, and there is no range check.
    powerPercentage = bytes[6];
    Log.d("DataTransform", "Power Percentage:" + powerPercentage);
  }

  public static void parseSensorData(byte[] values, int clientIndex, int valuelength)
  {
    Log.i("DataTransform", "mClient:" + clientIndex + " values[0]:" + values[0] + " values[1]:" + values[1]);

    packetCount += 1;
    // Record size depends on the client's registered type and is reloaded on every packet, so it
    // follows that registration.
    frameStep[clientIndex] = ClientRegistry.recordLength(ClientRegistry.typeOf(ClientRegistry.clients.get(clientIndex)));

    // Status packets start with bytes -127 and -86, and byte 3 then tells a percentage (44) from a
    // charge value (20). These packets need at least seven bytes, since byte 6 is read.
    if ((values[0] == -127) && (values[1] == -86) && (values[3] == 44))
    {
      DataTransform.values[clientIndex][0] = values[6];
      MainTabActivity.updateSensorData((short)0x2C, clientIndex, buildDisplayText((short)0x2C, DataTransform.values[clientIndex], clientIndex, values), DataTransform.values[clientIndex]);
    }
    else if ((values[0] == -127) && (values[1] == -86) && (values[3] == 20))
    {
      // Casting to short makes the pair signed: 0xFE 0xC0 gives -320, which case 20 compares with
      // the sensor's threshold.
      DataTransform.values[clientIndex][0] = ((short)combineBytes(values[5], values[6]));
      MainTabActivity.updateSensorData((short)20, clientIndex, buildDisplayText((short)20, DataTransform.values[clientIndex], clientIndex, values), DataTransform.values[clientIndex]);
    }
    else if ((values[0] == -93) || (values[0] == -94)) {
      if (values[1] == -96) {
        // For type -96 a hex dump of the whole array is built once and passed to each record;
        // other types pass an empty string.
        StringBuilder stringBuilder = new StringBuilder(values.length);
        for (byte rawByte : values) {
          stringBuilder.append(String.format("%02X", rawByte));
        }

        for (int i = headerLength; i < valuelength - headerLength; i += frameStep[clientIndex])
        {
          decodeSensorRecord(stringBuilder.toString(), values, i, values[1], clientIndex);
        }
      }
      else
      {
        for (int i = headerLength; i < valuelength - headerLength; i += frameStep[clientIndex])
        {
          decodeSensorRecord("", values, i, values[1], clientIndex);
        }
      }
    }
  }

  public static void updateChargingStatus(byte[] values, String deviceAddress)
  {
    // Same signed 16-bit value as a charge packet; the shifted high byte is sign-extended, but the
    // short cast keeps only the low 16 bits.
    short voltageValue = (short)(values[5] << 8 | values[6] & 0xFF);
    Log.e("DataTransform", "PowerChargingStatus:" + isCharging + " Voltage:" + voltageValue);

    // Thresholds follow the currently selected BLE sensor type, not the per-client flags: -320 for
    // types -94 and -122, -40 for -56, and 0 otherwise.
    if (BLEControlActivity.sensorType == -94) {
      int current = values[5] << 8 | values[6] & 0xFF;
      Log.e("DataTransform", "Power Current:" + current);
      if (voltageValue >= -320)
        isCharging = true;
      else
        isCharging = false;
    }
    else if (BLEControlActivity.sensorType == -122) {
      if (voltageValue >= -320)
        isCharging = true;
      else
        isCharging = false;
    }
    else if (BLEControlActivity.sensorType == -56) {
      if (voltageValue >= -40)
        isCharging = true;
      else
        isCharging = false;
    }
    else if (voltageValue >= 0)
      isCharging = true;
    else
      isCharging = false;
  }

  public static int co2Count = 0;
  static float firstCo2Voltage;

  public static byte[] hexToBytes(String hexString) {
    char[] hexChars = hexString.toCharArray();
    // Two characters make each byte, and a trailing odd character is dropped. Example: "FF10"
    // gives {-1, 16}, since 255 is above 127 and becomes 255 - 256.
    byte[] byteArray = new byte[hexChars.length / 2];
    for (int j = 0; j < byteArray.length; j++) {
      int hexValue = Character.digit(hexChars[(j * 2)], 16) << 4 | 
        Character.digit(hexChars[(j * 2 + 1)], 16);
      if (hexValue > 127) {
        hexValue -= 256;
      }
      byteArray[j] = ((byte)hexValue);
    }
    return byteArray;
  }

  public static float[] getValues()
  {
    // Returns client 0's row itself, so writes through the result change the stored values.
    return values[0];
  }

  /**
   * Builds a 20-slot packet: [0] is the id, [1] the part number (1 or 2), and slots 2..19 hold up
   * to 18 text bytes. Part 1 carries bytes 0..17 and part 2 carries bytes 18..35. A 25-byte
   * text gives a part 2 with bytes 18..24 in slots 2..8. Any other packetType returns all zeros.
   */
  public static short[] buildPacket(int packetType, String textData, byte packetId){
	short[] packet = new short[20];
	byte[] textBytes = textData.getBytes(Charset.forName("UTF-8"));
	
	// Text of 18 bytes or fewer fits in one part, and the remaining slots stay 0. UTF-8 bytes from
	// 0x80 up are signed, so they are stored as negative shorts.
	if ((packetType == 1) && (textBytes.length <= 18)){
		packet[0] = packetId;
		packet[1] = 1;
	
		for (int i = 0; i < textBytes.length; i++)
			packet[(i + 2)] = textBytes[i];
	}
	else if (packetType == 1){
		packet[0] = packetId;
		packet[1] = 1;
	
		for (int i = 0; i < 18; i++)
			packet[(i + 2)] = textBytes[i];
	}
	else if (packetType == 2){
		packet[0] = packetId;
		packet[1] = 2;
	
		// The loop stops at the end of the text or after 18 bytes, so text longer than 36 bytes
		// loses everything past byte 35. Text of 18 bytes or fewer gives a part 2 with an empty
		// body.
		for (int i = 0; i < textBytes.length - 18 && i < 18; i++)
			packet[(i + 2)] = textBytes[(i + 18)];
	}
	
	return packet;
  }
  
  public static void transformCo2(byte[] values) {
    // Single-client form of the -122 decoding: it reads bytes 2 and 3, keeps its own counter and
    // first voltage, writes only values[0][0], then refreshes the CO2 view. Its first voltage is
    // separate from firstVoltages, so the two paths can pick different curves.
    co2Count += 1;

    voltage = (combineBytes(values[2],
      values[3]) / 4096.0f * 3300.0f);
    if (co2Count == 1) {
      firstCo2Voltage = voltage;
    }
    if (firstCo2Voltage <= 1800.0f)
      DataTransform.values[0][0] = ((float)(1.18d * Math.pow(10.0d, 6.0d) * Math.exp(voltage * -0.00427d)));
    else if ((firstCo2Voltage > 1800.0f) && (firstCo2Voltage <= 2200.0f)) {
      DataTransform.values[0][0] = ((float)(3.118d * Math.pow(10.0d, 6.0d) * Math.exp(voltage * -0.004099d)));
    }
    else if ((firstCo2Voltage > 2200.0f) && (firstCo2Voltage <= 2700.0f)) {
      DataTransform.values[0][0] = ((float)(1.147d * Math.pow(10.0d, 7.0d) * Math.exp(voltage * -0.003789d)));
    }
    else if ((firstCo2Voltage > 2700.0f) && (firstCo2Voltage <= 2900.0f)) {
      DataTransform.values[0][0] = ((float)(2.884d * Math.pow(10.0d, 7.0d) * Math.exp(voltage * -0.003787d)));
    }
    else if (firstCo2Voltage > 2900.0f) {
      DataTransform.values[0][0] = ((float)(1.43d * Math.pow(10.0d, 8.0d) * Math.exp(voltage * -0.004074d)));
    }
    Log.e("DataTransform", "TransformCO2 co2Voltage:" + firstCo2Voltage + " Voltage:" + voltage + " data[0][0]:" + DataTransform.values[0][0] + " co2Count:" + co2Count);
    
    CO2ViewActivity_3.updateView();
  }
}
