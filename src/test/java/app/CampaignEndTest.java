package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignEndTest {
    @Test
    public void theEndOfACampaignShowsTheIntroPictureThenANewCampaign() throws Exception {
        Host.start();
        Host.exit();
        byte[] save = Host.record();
        Host.word(save, 0, 1);
        Host.word(save, 1, 10);
        Host.store(save);
        App next = Host.restart();
        assertTrue("a campaign to resume", Host.shows("Resume"));
        Host.press('R');
        Thread.sleep(1200);
        Host.press('5');
        Host.waitFor("intro", () -> next.firstChild != null && next.firstChild.frameIndex == 43);
        assertEquals(0xff000000, next.fillColor);
        Host.press('5');
        Host.waitFor("a new campaign", () -> Host.shows("New Game") && !Host.shows("Resume"));
        assertEquals(0, next.mission);
    }
}
