// Stand-in for the store platform (https://store.example) used by tests and the start command:
// product images at /media/<productId>.png, a small PNG of the product's seed colour.
package store;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;

final class Media {
    private static final int SIZE = 48;

    private Media() { }

    static StorePlatform.Reply image(State state, String path) throws Exception {
        String id = path.substring("/media/".length());
        JSONObject product = null;
        if (id.endsWith(".png")) for (State.Store store : state.stores.values()) if (product == null) product = store.products.get(id.substring(0, id.length() - 4));
        if (product == null) throw new StorePlatform.Failure(404, "NOT_FOUND");
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        int colour = Color.decode(product.optString("color", "#808080")).getRGB();
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new StorePlatform.Reply(200, "image/png", png.toByteArray(), null);
    }
}
