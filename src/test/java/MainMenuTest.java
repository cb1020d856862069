import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/** J1: from the start, behind the protection, to the main menu on a first run. */
public class MainMenuTest
{
    @Test
    public void startReachesMainMenu() throws Exception
    {
        Harness h = Harness.start();
        // 66 -> splash 3 -> first run: 0 language, 2, 1 sound -> title 4 (any key) -> main menu 5.
        h.run("until:0 fire until:2 fire until:1 fire until:4 fire until:5 wait:10 shot:target/main-menu.png");
        assertEquals(5, h.currentState());
        BufferedImage shot = ImageIO.read(new File("target/main-menu.png"));
        assertEquals(176, shot.getWidth());
        assertEquals(220, shot.getHeight());
        assertTrue("the main menu screen is blank", !isOneColour(shot));
    }

    private static boolean isOneColour(BufferedImage image)
    {
        int first = image.getRGB(0, 0);
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                if (image.getRGB(x, y) != first)
                {
                    return false;
                }
            }
        }
        return true;
    }
}
