/*
 * Finds album artwork through Google Images. The search URL is built from artist and album, and
 * each result page is parsed by ProcessGooglePage, which passes anchor and img tags inside the
 * ImgCont div to takeGoogleTag, which hands each imgurl value to takeArtworkURL. processPage
 * follows the page's Next link by rewriting base. It stops once imageList holds more than 25
 * entries or no Next link is found. getArtwork runs page 0 only and returns getResultsAsync.
 */
package ss.artwork;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ss.util.shop.URLShop;

public class GoogleImagesArtworkMiner extends AlbumArtworkMiner {

	public GoogleImagesArtworkMiner(String artist, String album) {
		super(artist, album);
		// Pages are fetched fresh, replacing any cached copy.
		setPreferCache(false);
	}

	@Override
	public void setBase(String artist, String album) {
		setBase(searchHost+"/images?gbv=1&imgar=s&q=album+art+"+URLShop.urlEncode(artist)+"+"+URLShop.urlEncode(album)+"&ie=ISO-8859-1&hl=en&btnG=Google+Search");
	}
	



	
	public void takeGoogleTag (String line)
	{
		if (line.indexOf("<a href") == -1) {
			return;
		}
		if (quit) {
			return;
		}

		int id = line.indexOf("imgurl=");
	if (id != -1) {
	        String imageUrl = line.substring(id + 7);
	        id = imageUrl.indexOf("&");
	        if (id != -1) {
	            imageUrl = imageUrl.substring(0, id);
	        }
	        takeArtworkURL(imageUrl);
	        
	    }

	}//end google tag 
	
	class ProcessGooglePage extends ProcessHTML {
		boolean hasNextTag = false;
		public ProcessGooglePage(String u, String f, File cache, boolean preferCache) {
			super(u, f, cache, preferCache);
		}
		
		@Override
		public void takeTag (String tag)
		{
			if (tag.startsWith("<div")) {
				if (tag.indexOf("id=ImgCont") != -1) {
					record  = true;
				}
		}
		// Recording starts at the ImgCont div and ends at the ncm div; only anchor and img tags
		// met while recording reach takeGoogleTag.
		if (tag.startsWith("<div")) {				
				if (tag.indexOf("id=ImgCont") != -1) {
					record = true;
				}
				if (tag.indexOf("id=ncm") != -1) {
					record = false;
				}
			}
			// The latest anchor is kept so takeData can read the link behind a Next label.
			if (tag.startsWith("<a href")) {
				href = tag;
			}
			if (record) {
			boolean keep = false;
			if (tag.indexOf("<a href") == 0) {
				keep = true;
			}
			if (tag.indexOf("<img") == 0) {
				keep = true;				
			}
			if (keep) {
				println("takeTag:"+tag);
			takeGoogleTag(tag);
			}
		}
				
		}
		
		@Override
		public void takeData (String data)
		{
			String lc = data.toLowerCase().trim();
			// <a class=pn href="&q=%22%20Rush%3A%202112%2C%20%5B%20Gbr%20%5D%22&oe=utf-8&um=1&hl=en&biw=1680&bih=945&start=20&sa=N" id=pnnext style="color:#7755CC">Next</a></div></div></div>

			if (lc.equals("next")) {
				// The link is the text between the first and last double quote of that anchor,
				// e.g. <a href="/images?start=20"> gives /images?start=20; with fewer than two
				// quotes nothing is taken.
				int q1 = href.indexOf('\"');
				int q2 = href.lastIndexOf('\"');
				if (q1 != q2 && q1 != -1 && q2 != -1) {
					hasNextTag = true;
								next = href.substring(q1+1,q2);
				}
			}
			if (record) {
				if (data.length() > 0) {
				println("takeData:"+data);
				}
			}
			
			takeGoogleData(data);
		}
		}
		 
		public ProcessHTML createProcessor(int pageNum) {
			String url = base;
			String start = ""+pageNum*10;
			url = url.replaceFirst   ("START", start);
			String cacheName = "page_" + pageNum + ".html";
			File hdest = new File(htmlDir, cacheName);
			ProcessHTML p = new ProcessGooglePage(url, find, hdest, isPreferCache()); 
			println(url);
			return p;
		}

		@Override
		public boolean processPage (int pageNum)
		{
			if (done) {
				return true;
			}
			String url = base;
			// The first START in base becomes the result offset, e.g. page 2 gives 20.
			String start = ""+pageNum*10;
			url = url.replaceFirst   ("START", start);
			// Artist and album go into the cache name, e.g. Rush, 2112 and page 0 give
			// page_Rush-2112-0.html.
			String cacheName = "page_"+artist+"-"+album+"-" + pageNum + ".html";
			// Null when the name resolves outside htmlDir, and ProcessHTML then fetches with no
			// cache file.
			File hdest = cacheFileIn(htmlDir, cacheName);
			ProcessGooglePage p = new ProcessGooglePage(url, find, hdest, isPreferCache()); 
			p.parseDataAndTags();
			if ((imageList.size() > 25)) {
				done = true;
			}
			if (!p.hasNextTag) {
				done = true;
			} else {
				base = searchHost+next;
				if (!p.fromCache) {
				try {
					
					// Waits 5 to 14 seconds, taken from the clock's last digit, before the next
					// page, but only after a network fetch.
					int w = (int) (System.currentTimeMillis() % 10)+5;
					println("Waiting "+w+" seconds for google.. ");
					Thread.sleep(w*1000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			}
			return done;
		}
		
	public void takeGoogleData (String data)
	{
		
	}

	/**
	 * Returns the file only if its canonical path lies inside dir; a name holding ../ that climbs
	 * out, or an IOException, yields null.
	 */
	private static File cacheFileIn(File dir, String name) {
		File file = new File(dir, name);
		try {
			String basePath = dir.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(basePath)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


		public static ArrayList<File> getArtwork (String artist, String album)
		{
			GoogleImagesArtworkMiner miner = new GoogleImagesArtworkMiner(artist, album);
			
			miner.init("art");

			miner.setPreferCache(false);
		
			miner.run(0,0);
		
			return miner.getResultsAsync();
		}
		
		public static void main(String[] args) {
			ArrayList<File> results = getArtwork("Rush","2112");
			
			for (int x= 0; x< results.size(); x++)
			{
				System.err.println(results.get(x));
			}
			
			
			
		}
	
}
