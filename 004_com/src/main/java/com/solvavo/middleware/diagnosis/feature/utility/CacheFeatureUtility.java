/*
 * Runs diagnostic probes against a cache backend picked by type name: a Redis server, a memcached
 * server or a cache director from CacheUtils. Each probe reports its result as a string, and on
 * failure it returns an exception object instead of throwing one. registerCacheClient must run
 * first. It builds one of three inner providers, or reuses the one kept under "CACHE" in the
 * DiagStateHolder, stores it in the static cacheClient and records the host for log messages. Each
 * public probe then forwards to that provider through the private CacheProvider interface.
 * closeConnection releases the provider and clears both the static field and the holder entry, so
 * a later registration starts over.
 */
package com.solvavo.middleware.diagnosis.feature.utility;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.diagnosis.DiagStateHolder;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.diagnosis.DiagnosisException;
import com.solvavo.middleware.diagnosis.DiagnosisLogger;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.StreamSupport;

import net.spy.memcached.MemcachedClient;

import org.redisson.client.RedisClient;
import org.redisson.client.RedisClientConfig;
import org.redisson.client.RedisConnection;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommands;

/**
 * 
 * This class holds utility methods for feature related to cache connection
 *
 */
public final class CacheFeatureUtility {

	private static final Logger LOGGER = DiagnosisLogger.getInstance();
	// Lazily created by registerCacheClient and shared through the diagnosis state holder
	private static CacheProvider cacheClient;
	
	/**
	 * Host string from the last registerCacheClient call, used in log messages and getContext; it
	 * is overwritten even when a provider from the holder is reused.
	 */
	private static String cacheHost;
	
	/**
	 * Bytes per mebibyte (1048576), used only by the memcached size probe to turn summed byte
	 * counts into megabytes.
	 */
	private static final int FACTOR_MB = 1024*1024;

	/**
	 * Lazy initialization of caching client here
	 * 
	 * @param host
	 */
	public static void registerCacheClient(String host, String clientType, DiagStateHolder cachedState) {
		// Set before the try so the failure log below can name the host.
		cacheHost = host;
		
		try {
			// A provider stored by an earlier call under "CACHE" wins over clientType; a new one
			// is built only when the holder has none.
			CacheProvider cachedConnection = (CacheProvider) cachedState.getState().get("CACHE");
			if(Objects.isNull(cachedConnection)) {
				switch(clientType) {
					// The provider classes are non-static inner classes, so each needs an
					// enclosing CacheFeatureUtility instance, created here through the private
					// constructor.
					case "redis" : cacheClient = (new CacheFeatureUtility()).new RedisProvider();
								break;
					case "memcached" : cacheClient = (new CacheFeatureUtility()).new MemcachedProvider();
								break;
					case "ehcache" : cacheClient = (new CacheFeatureUtility()).new EhCacheProvider();
								break;
				}
				
				// Connection failures inside the providers' registerClient are logged there and
				// not rethrown, so returning from this call does not mean the backend is
				// reachable; isCacheAccessible reports that.
				cacheClient.registerClient(host);
			}
			else
				cacheClient = cachedConnection;
			
			// Written back even when the provider came from the holder, so the holder and the
			// static field refer to the same object.
			cachedState.getState().put("CACHE", cacheClient);
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error creating connection to host {}", cacheHost);
		}
		
	}

	/**
	 * Utility to return latency of PUT 
	 * Latency of the set call on the cache
	 * 
	 * @return
	 */
	public static Object measurePUTLatency() {
		try {
			// Any exception from the provider, including one raised because no provider was
			// registered, is caught and handed back as a DiagnosisException value, so callers must
			// check the type of the result.
			return cacheClient.measurePUTLatency();
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error probing PUT Latency, verify connection to host {}", cacheHost);
			return new DiagnosisException(e.getMessage() + "Error probing PUT Latency, verify connection to host {}");
		}
	}

	/**
	 * Utility to return latency of GET
	 * Latency of the get call on the cache
	 * 
	 * @return 
	 */
	public static Object measureGETLatency() {
		try {
			return cacheClient.measureGETLatency();
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error probing GET Latency, verify connection to host {}", cacheHost);
			return new DiagnosisException(e.getMessage() + "Error probing GET Latency, verify connection to host {}");
		}
	}
	
	/**
	 * Utility to return whether cache is accesible
	 * 
	 * @return
	 */
	public static Object isCacheAccessible() {
		try {
			return cacheClient.isCacheAccessible();
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error establishing connection to host {}", cacheHost);
			return new DiagnosisException(e.getMessage() + "Error establishing connection to host {}");
		}
	}
	
	public static Object getType() {
		try {
			return cacheClient.getType();
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error probing GET Latency, verify connection to host {}", cacheHost);
			return new DiagnosisException(e.getMessage() + "Error probing GET Latency, verify connection to host {}");
		}
	}
	
	
	public static Object getTotalKeys() {
		try {
			return cacheClient.getKeyCount();
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error probing Key Count, verify connection to host {}", cacheHost);
			return new DiagnosisException(e.getMessage() + "Error probing Key Count, verify connection to host {}");
		}
	}
	
	public static Object getVersion() {
		try {
			return cacheClient.getVersion();
		}
		catch(UnsupportedOperationException e) {
			// Reached only when the provider throws UnsupportedOperationException; the plain
			// Exception returned here lets callers tell "not supported" apart from the
			// DiagnosisException used for connection errors.
			LOGGER.E().errorLog(Logger.T, "Param Probing not supported for this cache Type {}", cacheClient.getType());
			return new Exception("Param Probing not supported for this cache Type {}");
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error probing version, verify connection to host {}", cacheHost);
			return new DiagnosisException(e.getMessage() + "Error probing version, verify connection to host {}");
		}
	}
	
	
	public static Object getConnections() {
		try {
			return cacheClient.getCurrentConnections();
		}
		catch(UnsupportedOperationException e) {
			LOGGER.E().errorLog(Logger.T, "Param Probing not supported for this cache Type {}", cacheClient.getType());
			return new Exception("Param Probing not supported for this cache Type {}");
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error probing current conn, verify connection to host {}", cacheHost);
			return new DiagnosisException(e.getMessage() + "Error probing current conn, verify connection to host {}");
		}
	}
	
	public static Object getSizeOfCache() {
		try {
			return cacheClient.getSizeOfCache();
		}
		catch(UnsupportedOperationException e) {
			LOGGER.E().errorLog(Logger.T, "Param Probing not supported for this cache Type {}", cacheClient.getType());
			return new Exception("Param Probing not supported for this cache Type {}");
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error probing cache size, verify connection to host {}", cacheHost);
			return new DiagnosisException(e.getMessage() + "Error probing cache size, verify connection to host {}");
		}
	}

	/**
	 * Utility to return a Map of the context data corresponding to the cache host
	 * 
	 * @return Map of context data
	 */
	public static Map<String, String> getContext() {
		// HashMap accepts null values, so cache_host maps to null if registerCacheClient has not
		// run yet.
		Map<String, String> context = new HashMap<String, String>();
		context.put("cache_host", cacheHost);
		return context;
	}
	
	
	
	/**
	 * Utility to close the cached cache client connection and clear the client reference
	 */
	public static void closeConnection(DiagStateHolder cachedState) {
		CacheProvider cachedConnection;
		try {
			// The provider is taken from the holder, not the static field; when the holder has no
			// entry nothing is closed, but the finally block still clears both references.
			cachedConnection = (CacheProvider) cachedState.getState().get("CACHE");
			if(Objects.nonNull(cachedConnection)) {
				cachedConnection.closeConnection();
				cacheClient.closeConnection();
			}
			
		} catch (Exception e) {
			LOGGER.W().warnLog(Logger.T, "error closing connection to cache or connection closed already {}", cacheHost);
			LOGGER.W().warnLog(Logger.T, "{}", e);
		}
		finally {
			// Clearing the static reference and the holder entry forces the next
			// registerCacheClient to resolve a provider again.
			cacheClient = null;
			cachedState.getState().remove("CACHE");
		}
	}
	
		
	/**
	 * Contract each backend implements; the probes return Object so an unsupported operation can
	 * hand back an exception as its value.
	 */
	private interface CacheProvider{	
			public void registerClient(String host);
			public Object getSizeOfCache();
			public Object measurePUTLatency();
			public Object measureGETLatency();
			public Object getType();
			public Object isCacheAccessible();
			public Object getKeyCount();
			public Object getCurrentConnections();
			public Object getVersion();
			public void closeConnection();	
	}
	
			private class RedisProvider implements CacheProvider {
			
				private RedisConnection  redisConn; 
				
				private RedisClient redisClient;
				
				@Override
				public void registerClient(String host) {
					if(host.startsWith("http")) {
						host = host.split("//")[1];
					}
					// The host must be "name:port"; with no colon the [1] index throws before the
					// try, and registerCacheClient's catch logs it.
					String ip = host.split(":")[0];
					String port = host.split(":")[1];
					System.out.println(ip);
					System.out.println(port);
					try
			                  {              	  
			                	  RedisClientConfig redisClientConfig = new RedisClientConfig();
			                	  // A non-numeric port fails inside the try, so it is logged here
			                	  // and both connection fields stay null.
			                	  redisClientConfig.setAddress(ip, Integer.parseInt(port));
			                	  redisClient = RedisClient.create(redisClientConfig);
			                	  redisConn = redisClient.connect();      
			                  }
			                  
			                  catch(Exception e)
			                  {
			                	  LOGGER.E().errorLog(Logger.T, "Connection cannot be made to redis host {}", host);	
			                	  LOGGER.E().errorLog(Logger.T, "{}", e);	
			                  }
					
				}
				
			public Object measurePUTLatency() {
				long start = System.currentTimeMillis();
				// Wall-clock milliseconds around a blocking call, so a sub-millisecond round trip
				// reports "0"; the fixed key is overwritten on each run and read back by the GET
				// probe.
				redisConn.sync(StringCodec.INSTANCE, RedisCommands.SET, "Middleware_Diag_Key", "Middleware_Diag_Value");
				return String.valueOf(System.currentTimeMillis() - start);
			}
			
			public Object measureGETLatency() {
				long start = System.currentTimeMillis();
				redisConn.sync(StringCodec.INSTANCE, RedisCommands.GET, "Middleware_Diag_Key");
				return String.valueOf(System.currentTimeMillis() - start);
			}
			
			public Object getType() {
				return "redis";
			}
			
			public Object getKeyCount() {
				// INFO keyspace parses into one entry per database, for example "db0" mapped to
				// "keys=12,expires=0,avg_ttl=0".
				Map<String, String> stats = redisConn.sync(StringCodec.INSTANCE, RedisCommands.INFO_KEYSPACE);
				
				StringBuilder keyStats = new StringBuilder();
				keyStats.append("[ ");
				stats.entrySet().forEach(entry -> {
					String redisDB = entry.getKey();
					// Splitting on "," and then "=" takes "12" from that example, giving "[ {
					// redisDB : db0 , KeyCount : 12 } ]"; entries for several databases follow
					// each other with no separator between the braces.
					String keyCount = entry.getValue().split(",")[0].split("=")[1];
					keyStats.append("{ ");
					keyStats.append("redisDB : ").append(redisDB).append(" , ");
					keyStats.append("KeyCount : ").append(keyCount);
					keyStats.append(" }");
				});
				keyStats.append(" ]");
				
				return keyStats.toString();
			}
			
			public Object getSizeOfCache() {

				Map<String, String> sizeStats = redisConn.sync(StringCodec.INSTANCE, RedisCommands.INFO_MEMORY);
				// Redis reports this field already formatted with a unit suffix, and it is
				// returned unchanged.
				return sizeStats.get("used_memory_human");
			}
			
			public Object getCurrentConnections() {

				Map<String, String> connStats = redisConn.sync(StringCodec.INSTANCE, RedisCommands.INFO_CLIENTS);
				return connStats.get("connected_clients");
			}
			
			public Object getVersion() {
				Map<String, String> serverStats = redisConn.sync(StringCodec.INSTANCE, RedisCommands.INFO_SERVER);
				return serverStats.get("redis_version");
			}
			
			public Object isCacheAccessible() {
				
				// Returns "false" rather than throwing when the connect attempt never produced a
				// connection.
				return String.valueOf((redisConn == null || !redisConn.isActive() )? false : true);
			}
			
			public void closeConnection() {
				// Shutting the client down closes its connections and stops its threads, also when
				// the connect attempt failed.
				redisClient.shutdown();
			}
		}
		
		
		private class MemcachedProvider implements CacheProvider {
			
				
			private MemcachedClient memcachedClient; 
			
			@Override
			public void registerClient(String host) {
				// Same scheme stripping as the Redis provider, but here the split and parseInt
				// both run before the try, so a missing or non-numeric port propagates to
				// registerCacheClient.
				if(host.startsWith("http")) {
					host = host.split("//")[1];
				}
				
				String ip = host.split(":")[0];
				int port = Integer.parseInt(host.split(":")[1]);
				
				try
		                  {
					  // Only an exception from the constructor is caught here; in that case the
					  // client field stays null.
					  memcachedClient = new MemcachedClient(new InetSocketAddress[] {
		                		  new InetSocketAddress(ip, port)
		                		  });
				  }
		                  catch(Exception e)
		                  {
		                	  LOGGER.E().errorLog(Logger.T, "Connection cannot be made to memcached host {}", host);	
		                	  LOGGER.E().errorLog(Logger.T, "{}", e);	
		                  }
			
			}

			public Object measurePUTLatency() {

				long start = System.currentTimeMillis();
				// Stores with a 20-second expiry; set returns a Future that is not awaited, so the
				// timing covers issuing the operation rather than the server's reply.
				memcachedClient.set("Middleware_Diag_Key", 20, "Middleware_Diag_Value");
				return String.valueOf(System.currentTimeMillis() - start);
			}

			public Object measureGETLatency() {
				long start = System.currentTimeMillis();
				// get blocks until the value or a miss comes back, so this timing includes the
				// round trip.
				memcachedClient.get("Middleware_Diag_Key");
				return String.valueOf(System.currentTimeMillis() - start);
			}

			public Object getType() {
				return "memcached";
			}

			public Object getKeyCount() {

				int keyCount = 0;
				// getStats returns one stats map per server address and the loop sums over them;
				// two servers holding 5 and 7 items give "12".
				Collection<Map<String, String>> stats = memcachedClient.getStats().values();
				for (Map<String, String> stat : stats)
					keyCount += Integer.parseInt(stat.get("curr_items"));
				return String.valueOf(keyCount);
			}

			public Object getCurrentConnections() {
				int currConnections = 0;
				Collection<Map<String, String>> stats = memcachedClient.getStats().values();
				for (Map<String, String> stat : stats)
					currConnections += Integer.parseInt(stat.get("curr_connections"));
				return String.valueOf(currConnections);
			}

			public Object getVersion() {
				String version = "";
				Collection<Map<String, String>> stats = memcachedClient.getStats().values();
				// Version strings from several servers are concatenated with no separator; with
				// one server this is just its version.
				for (Map<String, String> stat : stats)
					version += stat.get("version");
				return version;
			}
			
			public Object getSizeOfCache() {
				
				double bytes = 0.0;
				Collection<Map<String, String>> stats = memcachedClient.getStats().values();
				for (Map<String, String> stat : stats)
					bytes += Double.parseDouble(stat.get("bytes"));
				// Worked example: a total of 3145728 bytes divided by 1048576 gives "3.0".
				return String.valueOf(bytes/FACTOR_MB);
			}
			
			public Object isCacheAccessible() {

				// Checks only that the client and its connection object exist, not that a server
				// has answered.
				return String.valueOf((memcachedClient!= null && memcachedClient.getConnection() != null)? true : false);
			}
			
			public void closeConnection() {
				memcachedClient.shutdown();
			}
		}
		
		private class EhCacheProvider implements CacheProvider {
			
			private CacheDirector ehCacheClient;

			@Override
			public void registerClient(String host) {
				// The host argument is ignored; the director comes from CacheUtils, keyed by this
				// provider's class.
				ehCacheClient = CacheUtils.getDiagCacheDirector(EhCacheProvider.class);
			}

			@Override
			public Object getSizeOfCache() {
				// Returned, not thrown, so the facade hands this exception object back as the
				// probe result.
				return new UnsupportedOperationException(
						"Ehcache doesnot support this operation.");
			}

			public Object measurePUTLatency() {
				long start = System.currentTimeMillis();
				// Same fixed key as the remote providers; the GET probe below reads it back.
				ehCacheClient.getCache().insertIntoCache("Middleware_Diag_Key", "Middleware_Diag_Value");
				return String.valueOf(System.currentTimeMillis() - start);
			}

			public Object measureGETLatency() {
				long start = System.currentTimeMillis();
				ehCacheClient.getCache().retrieveFromCache("Middleware_Diag_Key");
				return String.valueOf(System.currentTimeMillis() - start);
			}

			public Object getType() {
				return "ehcache";
			}

			public Object isCacheAccessible() {

				// "true" once registerClient has obtained a director, whether or not the cache
				// holds any entries.
				return String.valueOf((ehCacheClient != null)? true : false);
			}

			public Object getKeyCount() {

				// The cache's spliterator has no known size, so its entries are counted.
				long keyCount = StreamSupport.stream(ehCacheClient.getCache().getJCache().spliterator(), false).count();
				return String.valueOf(keyCount);
			}

			public Object getCurrentConnections() {
				return new UnsupportedOperationException(
						"Ehcache doesnot support this operation.");
			}

			public Object getVersion() {
				return new UnsupportedOperationException(
						"Ehcache doesnot support this operation.");
			}

			public void closeConnection() {
				// There is no connection to release, so this only logs.
				LOGGER.D().debugLog(Logger.T, "close connection on ehcache called");
			}
		}
		
	/**
	 * Blocks outside instantiation; registerCacheClient uses it only to supply the enclosing
	 * instance the inner providers need.
	 */
	private CacheFeatureUtility() {}
}
