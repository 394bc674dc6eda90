package uk.co.weldevan.trafficwalesandroid.handlers;

import com.mimminito.minimizeutils.xml.TagHandler;

import org.xml.sax.SAXException;

import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;

/**
 * The Feed Handler reads in the information for the feed
 */
public class FeedHandler extends TagHandler
{
    // The feed model held by the cached data singleton
    private FeedModel mFeedModel = CachedData.getInstance().getFeedModel();

    public FeedHandler()
    {
        // Base XML tag
        super("feed");

        // Add all of the subhandlers to this handler
        addChildTagHandler(getMapPointIntlCodeHandler());

        // Make sure the entry handler is in the list of children
        addChildTagHandler(new EntryHandler());
    }

    /**
     * The Map Point Intl Code handler
     * @return
     */
    private TagHandler getMapPointIntlCodeHandler()
    {
        // This handler is registered with an empty tag name, so whatever element it matches
        // depends on how the tag handler compares names.
        return new TagHandler("")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mFeedModel.setMapPointIntlCode(characterData.trim());
            }
        };
    }

    /**
     * At the end of the document the shared feed model, which the entry handlers filled, is
     * written back to the cached data singleton.
     */
    @Override
    public void handleEndDocument() throws SAXException
    {
        // Push the current feed model to the cached data item
        CachedData.getInstance().setFeedModel(mFeedModel);
    }

}
