/*
 * Refreshes one tenant's in-memory app cache from database tables: services and workflows tied to
 * a publish process id, app diff metadata, asset blobs and app configurations, and it writes
 * custom jars to disk. Each query is built once as a static string, and callers may append an
 * updated_date bound before executing it through executeQueryAndCloseConnection. Rows come back in
 * ascending updated_date order, so the Timestamp loaders return the last row's date as the mark
 * for the next incremental run, or null when nothing matched. For each workflow, the cached and
 * the published subscriber topics are compared, and EventController binds or unbinds topics to
 * match. The cache and the workflow metadata are reached through the tenant bean for
 * getTenantIdentifier().
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.middleware.dbcommons.dao.ServicesInfoDAO;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.dao.WorkflowDAO;
import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.WorkflowMetadataManager;
import com.wellato.workflow.metadata.WorkflowMetadataService;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.classloader.MiddlewareClassloader;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.common.MWConsumer;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.metadata.MetadataUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerDataObject;
import com.solvavo.middleware.timer.TimerUtils;

import java.io.IOException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DbTimerCacheUpdateServiceImpl extends AbstractTimerCacheUpdateService {

	private static final Logger LOGGER = Logger.getLogger(DbTimerCacheUpdateServiceImpl.class);
	/**
	 * Query bases are built once at class load. APP_DIFF, JARS_TO_COPY and ALL_APP_CONFIGS end
	 * with no order by, so callers can append a bound and then the order by. The two asset queries
	 * and ALL_APP_DIFF are complete: the asset queries take exactly one parameter, and
	 * ALL_APP_DIFF takes none.
	 */
	private static final String APP_DIFF_QUERY = getAppDiffQuery();
	private static final String JARS_TO_COPY_QUERY = getJarsToCopyQuery();
	/**
	 * The filter text becomes a column name spliced into the SQL, so only these fixed literals are
	 * passed. The value itself is bound through the "?".
	 */
	private static final String ALL_ASSETS_BY_ASSET_TYPE_QUERY = getAllAssetsBySpecifiedFilter("asset_type");
	private static final String ASSET_BY_ASSET_NAME_QUERY = getAllAssetsBySpecifiedFilter("asset_name");
	private static final String ALL_APP_CONFIGS_QUERY = getAllAppConfigsQuery();
	private static final String ALL_APP_DIFF_QUERY = getAllAppDiffQuery();

	/**
	 * Both DAOs are looked up once per service instance and shared by every load and delete path
	 * below.
	 */
	private final ServicesInfoDAO servicesInfoDAO = DAOFactory.getDAO(ServicesInfoDAO.class);
	private final WorkflowDAO workflowInfoDAO = DAOFactory.getDAO(WorkflowDAO.class);

	public DbTimerCacheUpdateServiceImpl(WritableTenantEnvManager<AppCache> writableTenantEnvManager) {
		super(writableTenantEnvManager);
	}

	public DbTimerCacheUpdateServiceImpl(WritableTenantEnvManager<AppCache> writableTenantEnvManager, String tenantId) {
		super(writableTenantEnvManager, tenantId, null);
	}
	
	/**
	 * Loads app diff rows whose updated_date falls in (start, end] into the tenant's cache. Either
	 * bound may be null, which leaves that side of the window open.
	 */
	@SuppressWarnings("unchecked")
	public void calculateAppDiffoInfo(Timestamp start, Timestamp end) throws TenantException, DatabaseException, SQLException {
		TenantBean<AppCache> tenantBean = getWritableTenantEnvManager().getReadableTenantEnvManager()
				.getTenantBean(getTenantIdentifier());
		final ModifiableAppCache appCache = (ModifiableAppCache) tenantBean.getAppCache();
		// Each non-null bound adds its clause; a null bound (e.g. no notification before the
		// first publish) leaves that side of the window open instead of matching no row.
		StringBuilder query = new StringBuilder(APP_DIFF_QUERY);
		if (start != null) {
			query.append(" and adi.updated_date > ? ");
		}
		if (end != null) {
			query.append(" and adi.updated_date <= ? ");
		}
		query.append(" order by adi.updated_date asc");
		// The parameter array keeps only the non-null bounds, in start-then-end order, so it lines
		// up with the placeholders appended above. For example, start=null and end=T gives only
		// "<= ?" and the array [T]. Both bounds set gives two placeholders and [start, end].
		DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(),
				appDiffResultSet -> calculateAppDiffoInfo(appDiffResultSet, appCache),
				null, query.toString(), Stream.of(start, end).filter(Objects::nonNull).toArray());
	}
	
	/**
	 * Steps run in order. Applications updated after the stored date are loaded, which yields the
	 * new mark lastUpdatedTime. Diffs are then read for (old date, new mark], so they are not read
	 * past the applications just loaded. Finally every service id up to the new mark is fetched,
	 * to find services that were deleted from the database.
	 */
	@Override
	public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject existingServiceAndAssets)
			throws SQLException, MiddlewareException {

		Timestamp servicesLastUpdatedTimeStamp = existingServiceAndAssets.getDate();
		Timestamp lastUpdatedTime = putApplicationsTocachebyGivenTime(servicesLastUpdatedTimeStamp);
		calculateAppDiffoInfo(servicesLastUpdatedTimeStamp, lastUpdatedTime);

		TimerDataObject totalServicesinDb = getAllServiceIdsBeforeGivenTimestamp(lastUpdatedTime);

		// Remove removed services from the existingServicesAndAssets
		// If a service is deleted; remove those services from cache
		removeDeletedServices(totalServicesinDb, existingServiceAndAssets);

		// The returned object carries the new mark, so the next timer run starts its window from
		// lastUpdatedTime instead of the old date.
		return new TimerDataObject(null, totalServicesinDb.getServicesList(), lastUpdatedTime,
				totalServicesinDb.getAssetTypeMap());
	}
	
	/**
	 * Full copy: a null time means no where clause, so every row of server_jar_info is written to
	 * disk.
	 */
	public Timestamp copyJarsToFileSystem(String jarLibPath) throws IOException, DatabaseException, SQLException {
		return copyJarsToFileSystem(null, jarLibPath);
	}

	/**
	 * Incremental copy of jars updated strictly after lastReloadedTime. The two executions differ
	 * only in whether the one "?" exists and is bound. The result is the updated_date of the last
	 * jar copied, or null when no jar matched.
	 */
	@Override
	public Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarLibPath)
			throws IOException, DatabaseException, SQLException {
		StringBuilder query = new StringBuilder(JARS_TO_COPY_QUERY);

		if (lastReloadedTime != null) {
			query.append(" where ").append("updated_date").append(" > ").append(" ? ");
		}

		query.append(" order by updated_date asc");
		
		if(lastReloadedTime != null) {
			return DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(), // NOSONAR
					rs -> DbTimerCacheUpdateServiceImpl.copyToFileSystem(rs, jarLibPath), null, query.toString(),
					new Object[] { lastReloadedTime });
		}
		
		return DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(), // NOSONAR
				rs -> DbTimerCacheUpdateServiceImpl.copyToFileSystem(rs, jarLibPath), null, query.toString(),
				new Object[] {});
	}

	/**
	 * Binds assetType to the single placeholder and pushes each matching asset into appCache.
	 * Returns the last row's updated_date, or null when no asset has that type.
	 */
	@Override
	public Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType, ModifiableAppCache appCache)
			throws SQLException, DatabaseException {

		return DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(), // NOSONAR
				rs -> loadAllAssets(rs, appCache), null, ALL_ASSETS_BY_ASSET_TYPE_QUERY,
				new Object[] { assetType });
	}

	/**
	 * Same flow as the type lookup, but filtered on asset_name, so normally at most a few rows
	 * match. Returns null when the name is not found.
	 */
	@Override
	public Timestamp loadAssetFromDatabaseByAssetName(String assetName, ModifiableAppCache appCache) throws SQLException {
		return DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(), // NOSONAR
				rs -> loadAllAssets(rs, appCache), null, ASSET_BY_ASSET_NAME_QUERY,
				new Object[] { assetName });
	}
	
	/**
	 * Only apps whose status is deployed or app_loading_inprogress are read. The appended "and"
	 * relies on the base query already ending in a where clause. A null time reloads every config
	 * row.
	 */
	@Override
	public Timestamp loadAllAppConfigFromDatabase(Timestamp lastReloadedTime)
			throws SQLException, TenantException, DatabaseException {

		StringBuilder query = new StringBuilder(ALL_APP_CONFIGS_QUERY);
		if (lastReloadedTime != null) {
			query.append("  and ac.updated_date > ? ");
		}
		query.append(" order by ac.updated_date asc");
		
		return lastReloadedTime != null ? DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(
				getConnection(), this::loadAllConfigs, null, query.toString(), new Object[] { lastReloadedTime })
				: DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(),
						this::loadAllConfigs, null, query.toString(), new Object[] {});
	}

	/**
	 * The lib classloader's current resources are captured before refresh(), so the libraries
	 * known before the refresh can be added back when the refresher builds. All jars are rewritten
	 * between the two steps.
	 */
	@Override
	public void reloadJars() throws IOException, SQLException, MiddlewareException {

		MiddlewareClassloaderManager classLoader = MiddlewareClassloaderFactory.getClassLoaderManager();

		Map<String, Object> existingLibraries = ((MiddlewareClassloader) classLoader.getMiddlewareLibClassLoader())
				.getResources();
		classLoader.refresh();
		// The overload with no timestamp is used, so every jar in the table is copied, not just
		// recently changed ones.
		copyJarsToFileSystem(classLoader.getDefaultJarLocation());
		classLoader.getRefresher().addResources(existingLibraries).build();
	}

	/**
	 * A null notification gives a null process id to the services and workflow DAOs. The entire
	 * app diff table is then loaded with no time window.
	 */
	@Override
	public void loadAllServices() throws MiddlewareException, SQLException {
		loadServicesInCache(null);
		loadAppDiffInfoInCache();
	}

	/**
	 * The diff window runs from existingTimestamp up to the notification's updated date. A null
	 * notification leaves the upper bound open.
	 */
	@Override
	public void loadServices(TimerNotification timerNotification, Timestamp existingTimestamp)
			throws MiddlewareException, SQLException {

		loadServicesInCache(timerNotification);
		calculateAppDiffoInfo(existingTimestamp,
				timerNotification != null ? timerNotification.getUpdatedDate() : null);
	}

	/**
	 * timerNotification must be non-null, because its process_id is read directly. Each failing
	 * service delete is logged and skipped, so one bad entry does not stop removal of the rest.
	 * Workflows are removed only when a process id is present.
	 */
	@Override
	public void deleteServices(TimerNotification timerNotification, String tenantId)
			throws TenantException, SQLException {

		ModifiableAppCache appCache = getModifiableAppCacheFromTenantManager(tenantId);
		Consumer<AppVersion> serviceRemover = appVersion -> {
			try {
				LOGGER.D().debugLog(Logger.T, "Deleting Service {} from cache", appVersion);
				deleteService(appCache, appVersion);
			} catch (TenantException | DatabaseException | SQLException e) {
				LOGGER.E().errorLog(Logger.T, "Failed to delete service ", e);
			}
		};
		servicesInfoDAO.getDeletedServiceFromProcessId(
				timerNotification.getNotificationDetail("process_id", Long.class), serviceRemover);
		Long processId = timerNotification.getNotificationDetail("process_id", Long.class);
		if (!(Objects.isNull(processId))) {
			deleteWorkflows(processId);
		}
	}

	/**
	 * Service rows go to populateAppCache. Workflows with status "deployed" that are linked to the
	 * same process id are then loaded. Workflow and tenant errors are rethrown as
	 * MiddlewareException with APP_REG_ERROR_LOADING_SERVICE_DEF.
	 */
	private void loadServicesInCache(TimerNotification timerNotification) throws MiddlewareException, SQLException {
		LOGGER.I().infoLog(Logger.T, "Loading services into cache");
		MWConsumer<ResultSet, Timestamp> servicesLoader = this::populateAppCache;
		Long processId = timerNotification != null
				? timerNotification.getNotificationDetail("process_id", Long.class)
				: null;
		servicesInfoDAO.getServicesWithProcessId(processId, servicesLoader);
		try {
			Map<String, WorkflowEntity> workflows = workflowInfoDAO.getWorkflowsLinkedToProcessId(processId,
					"deployed");
			if (MapUtils.isNotEmpty(workflows)) {
				loadWorkflows(workflows);
			}
		} catch (WorkflowException | TenantException e) {
			throw new MiddlewareException(e, Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
		}
	}

	/**
	 * Runs the complete, pre-ordered diff query with no parameters, putting every app version's
	 * diff into the cache.
	 */
	private void loadAppDiffInfoInCache() throws TenantException, DatabaseException, SQLException {
		LOGGER.I().infoLog(Logger.T, "Loading app diff data into cache");
		TenantBean<AppCache> tenantBean = getWritableTenantEnvManager().getReadableTenantEnvManager()
				.getTenantBean(getTenantIdentifier());
		final ModifiableAppCache appCache = (ModifiableAppCache) tenantBean.getAppCache();
		DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(),
				appDiffResultSet -> calculateAppDiffoInfo(appDiffResultSet, appCache), null, ALL_APP_DIFF_QUERY,
				new Object[] {});

	}

	/**
	 * For each workflow, the cached metadata is read before the published metadata is loaded, so
	 * the two can be compared. Topics found in the old version but missing from the new one are
	 * unbound, then every topic of the new version is bound. For example, old [a,b] and new [b,c]
	 * unbinds "a", then binds "b;c".
	 */
	private void loadWorkflows(Map<String, WorkflowEntity> workflows) throws WorkflowException, TenantException {
		LOGGER.D().debugLog(Logger.T, "Loading workflows into cache");
		if (!workflows.isEmpty()) {
			LOGGER.D().debugLog(Logger.T, "Started loading event driven workflows into cache");
			List<String> unSubscribedTopicNames = new ArrayList<>();
			WorkFlowMetadata existingWorkFlowMetadata;
			WorkFlowMetadata workFlowMetadata;
			WorkflowMetadataService workflowMetadataService = getWorkflowMetadataService();
			for (Map.Entry<String, WorkflowEntity> entry : workflows.entrySet()) {
				existingWorkFlowMetadata = getExistingWorkflowMetadata(entry.getKey());
				workFlowMetadata = getPublishWorkflowMetadata(entry.getKey());
				unSubscribedTopicNames = getUnSubscribedWorkflowTopics(existingWorkFlowMetadata, workFlowMetadata);
				workflowMetadataService.loadWorkflowMetadata(entry.getKey(), workFlowMetadata);
				/* unSubscribe topics which are unsubscribed by workflow(existing worflow) */
				unbindWorkflowTopics(entry.getKey(), unSubscribedTopicNames);
				bindWorkflowsToTopics(entry.getKey(), workFlowMetadata);
			}
			LOGGER.D().debugLog(Logger.T, "Completed loading workflows into cache");
		} else {
			LOGGER.D().debugLog(Logger.T, "No workflows found for loading into cache");
		}
	}

	private WorkFlowMetadata getExistingWorkflowMetadata(String workflowName) throws TenantException {
		WorkFlowMetadata existingWorkFlowMetadata;
		existingWorkFlowMetadata = getWorkflowMetadataManager().getWorkflowMetadataByName(workflowName);
		return existingWorkFlowMetadata;
	}

	private WorkFlowMetadata getPublishWorkflowMetadata(String workflowName) throws TenantException, WorkflowException {
		WorkFlowMetadata workFlowMetadata;
		workFlowMetadata = getWorkflowMetadataService().getWorkflowMetadataByName(workflowName);
		return workFlowMetadata;
	}

	/**
	 * Returns the cached topics that are absent from the published list. If nothing is cached yet,
	 * as on a first deploy, the result is empty. When cached metadata exists, the published
	 * metadata and both topic lists must be non-null.
	 */
	private List<String> getUnSubscribedWorkflowTopics(WorkFlowMetadata existingWorkFlowMetadata,
			WorkFlowMetadata publishWorkFlowMetadata) {
		List<String> unSubscribedTopicNames = new ArrayList<String>();
		if (null != existingWorkFlowMetadata) {
			List<String> existingTopicNames = existingWorkFlowMetadata.getSubscriberTopicNames();
			List<String> publishTopicNames = publishWorkFlowMetadata.getSubscriberTopicNames();
			for (String topic : existingTopicNames) {
				if (!publishTopicNames.contains(topic)) {
					unSubscribedTopicNames.add(topic);
				}
			}
		}
		return unSubscribedTopicNames;
	}

	/**
	 * Handles workflows with status "marked_for_removal" for the process. Each workflow's topics
	 * are read from the manager before its entry is removed, and are then unbound.
	 * WorkflowException is rethrown as TenantException.
	 */
	private void deleteWorkflows(long processId) throws TenantException {
		LOGGER.D().debugLog(Logger.T, "Deleting workflows from cache");
		try {
			Map<String, WorkflowEntity> workflows = workflowInfoDAO.getWorkflowsLinkedToProcessId(processId,
					"marked_for_removal");
			if (!workflows.isEmpty()) {
				LOGGER.D().debugLog(Logger.T, "Started unloading event driven workflows from cache");
				WorkflowMetadataManager workflowMetadataManager = getWorkflowMetadataManager();
				List<String> workflowTopicsToBeUnSubscribed = new ArrayList<>();
				for (Map.Entry<String, WorkflowEntity> entry : workflows.entrySet()) {
					workflowTopicsToBeUnSubscribed = getWorkflowTopicsToBeUnSubscribed(entry.getKey(),
							workflowMetadataManager);
					workflowMetadataManager.remove(entry.getKey());
					unbindWorkflowTopics(entry.getKey(), workflowTopicsToBeUnSubscribed);
				}
			} else {
				LOGGER.D().debugLog(Logger.T, "No event driven workflows found for unpublish");
			}
		} catch (WorkflowException e) {
			throw new TenantException(e, Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
		}
	}

	/**
	 * Returns the cached subscriber topic list for the name. Returns an empty list when no
	 * metadata is cached under that name, so unbinding is skipped.
	 */
	private List<String> getWorkflowTopicsToBeUnSubscribed(String workflowName,
			WorkflowMetadataManager workflowMetadataManager) {
		List<String> topicNamesToBeUnSubscribed = new ArrayList<>();
		WorkFlowMetadata existingWorkFlowMetadata = workflowMetadataManager.getWorkflowMetadataByName(workflowName);
		if (null != existingWorkFlowMetadata) {
			topicNamesToBeUnSubscribed = existingWorkFlowMetadata.getSubscriberTopicNames();
		}
		return topicNamesToBeUnSubscribed;
	}

	/**
	 * Binding happens only when the published metadata lists at least one topic. Otherwise the
	 * workflow stays unbound.
	 */
	private void bindWorkflowsToTopics(String workflowName, WorkFlowMetadata workFlowMetadata)
			throws TenantException, WorkflowException {

		LOGGER.D().debugLog(Logger.T, "Started binding workflow to topics");
		List<String> workflowTopicsToBeSubscribed = workFlowMetadata.getSubscriberTopicNames();
		if (CollectionUtils.isNotEmpty(workflowTopicsToBeSubscribed)) {
			processSubscriptionWorkflowTopics(workflowName, workflowTopicsToBeSubscribed,
					"subscribe");

			LOGGER.D().debugLog(Logger.T, "Completed binding workflow: {} to topics: {}", workflowName,
					workflowTopicsToBeSubscribed);
		}
	}

	/**
	 * An empty or null list skips the EventController call entirely.
	 */
	private void unbindWorkflowTopics(String workflowName, List<String> workflowTopicsToBeUnSubscribed) {

		LOGGER.D().debugLog(Logger.T, "Started unbinding workflow from topics");
		if (CollectionUtils.isNotEmpty(workflowTopicsToBeUnSubscribed)) {

			/* unbind topics which are unsubscribed by workflow from event bus */
			processSubscriptionWorkflowTopics(workflowName, workflowTopicsToBeUnSubscribed,
					"unsubscribe");

			LOGGER.D().debugLog(Logger.T, "Completed unbinding workflow {} from topics: {}", workflowName,
					workflowTopicsToBeUnSubscribed);
		}
	}

	/**
	 * The topics are joined with ";" into one string, for example [a, c] becomes "a;c". Any
	 * operationMode other than "subscribe" or "unsubscribe" does nothing.
	 */
	private void processSubscriptionWorkflowTopics(String workflowName, List<String> workflowTopicsToBeUnSubscribed,
			String operationMode) {
		EventController eventController = EventController.getInstance();
		String topicsAssociatedWithGivenWorkflow = String.join(";", workflowTopicsToBeUnSubscribed);
		if (operationMode.equals("subscribe")) {
			eventController.bindWorkflowService(topicsAssociatedWithGivenWorkflow, workflowName);
		} else if (operationMode.equals("unsubscribe")) {
			eventController.unbindWorkflowService(topicsAssociatedWithGivenWorkflow, workflowName);
		}
	}

	/**
	 * Resolves the tenant bean again on every call, so the manager always comes from the currently
	 * registered bean.
	 */
	private WorkflowMetadataManager getWorkflowMetadataManager() throws TenantException {
		WritableTenantEnvManager<AppCache> tenantEnvManager = getWritableTenantEnvManager();
		String tenantId = getTenantIdentifier();
		TenantBean<AppCache> tenantBean = tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantId);
		return tenantBean.getWorkflowMetadataManager();
	}

	private WorkflowMetadataService getWorkflowMetadataService() throws TenantException {
		return getWorkflowMetadataManager().getService();
	}

	/**
	 * Because the query orders ascending by updated_date, the last row's date is the newest one.
	 * That date is returned, or null when the result set is empty. Each row is passed positioned
	 * to updateApplicationConfiguration.
	 */
	private Timestamp loadAllConfigs(ResultSet resultSet) throws SQLException, TenantException {
		Timestamp latestReloadedTime = null;
		while (resultSet.next()) {
			latestReloadedTime = resultSet.getTimestamp("updated_date");
			AppVersion tenantAppVersion = new AppVersion(resultSet.getString("application_id"),
					resultSet.getString("app_version"));
			updateApplicationConfiguration(tenantAppVersion, resultSet);

		}
		return latestReloadedTime;
	}

	/**
	 * Column col1 is passed as the asset content type. As with configs, the return value is the
	 * last, and so newest, updated_date, or null when there are no rows.
	 */
	private Timestamp loadAllAssets(ResultSet resultSet, ModifiableAppCache appCache) throws SQLException {
		Timestamp updatedDate = null;
		while (resultSet.next()) {

			Blob assetBlob = resultSet.getBlob("asset_content");
			String assetName = resultSet.getString("asset_name");
			String assetType = resultSet.getString("asset_type");
			String contentType = resultSet.getString("col1");

			updatedDate = resultSet.getTimestamp("updated_date");

			AppVersion tenantAppVersion = new AppVersion(resultSet.getString("application_id"),
					resultSet.getString("app_version"));

			loadAssetByContentAndName(assetBlob, assetName, assetType, tenantAppVersion, contentType, appCache);
		}

		return updatedDate;
	}

	/**
	 * Both timestamps go through getTimeTillSeconds. The updated one is used to build the metadata
	 * response, and the created one is stored with it under the AppVersion key. Returns true once
	 * every row is processed.
	 */
	private static boolean calculateAppDiffoInfo(ResultSet appDiffResultSet, ModifiableAppCache appCache)
			throws SQLException {

		while (appDiffResultSet.next()) {

			String applicationId = appDiffResultSet.getString("application_id");
			String applicationVersion = appDiffResultSet.getString("app_version");
			Blob publishedAppDiffBlob = appDiffResultSet.getBlob("app_diff_object");
			Timestamp createdTimestamp = new Timestamp(
					MetadataUtils.getTimeTillSeconds(appDiffResultSet.getTimestamp("created_date")));
			Timestamp updatedTimestamp = new Timestamp(
					MetadataUtils.getTimeTillSeconds(appDiffResultSet.getTimestamp("updated_date")));
			String metadataResponse = MetadataUtils.getMetadataFromAppDiffBean(publishedAppDiffBlob, updatedTimestamp);
			appCache.putAppDiffResult(new AppVersion(applicationId, applicationVersion), createdTimestamp,
					metadataResponse);
		}
		return true;
	}

	/**
	 * The target directory is jarLibPath + module + "/", so jarLibPath must already end with a
	 * separator. A blank module, for example jarLibPath "/lib/", falls back to
	 * DEFAULT_MODULE_NAME. Returns the last row's updated_date.
	 */
	private static Timestamp copyToFileSystem(ResultSet rs, String jarLibPath) throws SQLException, IOException {
		Timestamp updatedDate = null;
		while (rs.next()) {

			// Fetch the details of a jar
			Blob jarBlob = rs.getBlob("jar_content");
			String jarName = rs.getString("jar_name");
			String jarModuleName = rs.getString("jar_module");

			// If there is no module name in DB, use the default module
			jarModuleName = StringUtils.isNotBlank(jarModuleName) ? 
					jarModuleName : ClassLoaderProperties.DEFAULT_MODULE_NAME.getName();
			
			LOGGER.D().debugLog(Logger.T, "Found jar {} with module {} in DB", jarName, jarModuleName);
			
			updatedDate = rs.getTimestamp("updated_date");

			TimerUtils.copyBlobToFile(jarBlob, jarLibPath.concat(jarModuleName).concat("/"), jarName);
		}
		return updatedDate;
	}
	/**
	 * The query already ends with its order by, so nothing can be appended. It is used only for
	 * the full, unbounded diff load.
	 */
	private static String getAllAppDiffQuery() {

		StringBuilder appDiffQuery = new StringBuilder("select adi.*, ").append("ai.").append("application_id")
				.append(", ai.app_version").append(" from ").append("server_app_diff_info").append(" adi, ")
				.append("app_info").append(" ai").append(" where adi.app_id=ai.app_id")
				.append(" order by adi.updated_date asc");

		return appDiffQuery.toString();
	}

	/**
	 * The query ends at its join condition, so callers append "and adi.updated_date" bounds and
	 * then the order by.
	 */
	private static String getAppDiffQuery() {
		StringBuilder appDiffQuery = new StringBuilder("select adi.*, ").append("ai.").append("application_id")
				.append(", ai.app_version").append(" from ").append("server_app_diff_info").append(" adi, ")
				.append("app_info").append(" ai").append(" where adi.app_id=ai.app_id");

		return appDiffQuery.toString();
	}

	/**
	 * The query has no where clause, so copyJarsToFileSystem adds " where " itself when a lower
	 * bound is given.
	 */
	private static String getJarsToCopyQuery() {
		StringBuilder jarsQuery = new StringBuilder("select ").append("jar_content").append(",")
				.append("jar_name").append(",")
				.append("jar_module").append(",")
				.append("updated_date").append(" from ").append("server_jar_info");
		return jarsQuery.toString();
	}

	/**
	 * The filter column is inserted after "asi.", followed by "= ?". The order by uses the
	 * unqualified updated_date column.
	 */
	private static String getAllAssetsBySpecifiedFilter(String specifiedFilter) {
		StringBuilder allAssetsQuery = new StringBuilder("select ").append("ai.application_id").append(",")
				.append("ai.app_version").append(",").append("asi.col1").append(",")
				.append("asi.asset_content").append(",").append("asi.asset_name").append(",")
				.append("asi.asset_type").append(" ,").append("asi.updated_date").append(" from ")
				.append("app_asset_info").append(" aai").append(",").append("app_info").append(" ai ").append(",")
				.append("asset_info").append(" asi ")
				.append(" where aai.app_id = ai.app_id and aai.asset_id = asi.asset_id ").append("  and asi.")
				.append(specifiedFilter).append(" = ? ").append(" order by updated_date asc");

		return allAssetsQuery.toString();
	}
	
	/**
	 * The status filter restricts configs to deployed or loading apps. The trailing join condition
	 * lets callers append "and" clauses.
	 */
	private static String getAllAppConfigsQuery() {
		StringBuilder appConfigQuery = new StringBuilder("select ")
				.append("ai.application_id").append(",")
				.append("ai.app_version").append(",")
				.append("ac.configuration").append(",")
				.append("ac.updated_date")
				.append(" from ").append("app_info").append(" ai").append(",")
				.append("server_app_config").append(" ac ")
				.append(" where ai.app_status in ('deployed','app_loading_inprogress') and ai.app_id = ac.app_id ");

		return appConfigQuery.toString();
	}
}
