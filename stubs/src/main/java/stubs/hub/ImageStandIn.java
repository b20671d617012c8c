/*
 * Stand-in for the platform's image service (com.belraria.image) as contacts uses it: convert
 * {src, dest, destType, scale, focusX, focusY, cropW, cropH} reads the source picture, scales it by
 * scale, cuts a cropW x cropH window centred on the focus point (fractions of the picture, kept
 * inside it) and writes it to dest as destType, with javax.imageio.
 */
package stubs.hub;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageStandIn implements Hub.StandIn {

  public String answer(String category, String method, JSONObject payload) throws JSONException {
    if (!method.equals("convert")) {
      return "{\"returnValue\":true}";
    }
    try {
      BufferedImage src = ImageIO.read(new File(payload.getString("src")));
      if (src == null) {
        return error("unsupported image: " + payload.getString("src"));
      }
      double scale = payload.optDouble("scale", 1.0);
      int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
      int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
      int cropW = Math.min(w, payload.optInt("cropW", w));
      int cropH = Math.min(h, payload.optInt("cropH", h));
      int x = clamp((int) Math.round(payload.optDouble("focusX", 0.5) * w) - cropW / 2, w - cropW);
      int y = clamp((int) Math.round(payload.optDouble("focusY", 0.5) * h) - cropH / 2, h - cropH);
      BufferedImage out = new BufferedImage(cropW, cropH, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = out.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(src, -x, -y, w, h, null);
      g.dispose();
      File dest = new File(payload.getString("dest"));
      String type = payload.optString("destType", "jpg");
      if (!ImageIO.write(out, type.equals("jpg") ? "jpeg" : type, dest)) {
        return error("unsupported destType: " + type);
      }
      return new JSONObject().put("returnValue", true).put("dest", dest.getPath()).toString();
    } catch (IOException e) {
      return error(e.toString());
    }
  }

  private static int clamp(int v, int max) {
    return Math.max(0, Math.min(v, max));
  }

  private static String error(String text) throws JSONException {
    return new JSONObject().put("returnValue", false).put("errorCode", -1).put("errorText", text).toString();
  }
}
