/*
 * Collects settings through chained with* calls and turns them into a MediationManager when
 * initialize runs. The Activity and Application overloads wrap the app in an AppContextService and
 * pass it to initialize(ContextService), which decides the result. That result is a
 * DemoMediationManager in a non-main process or for an empty ID outside test mode, an already
 * registered manager found by ID, or a new MediationManagerImpl that receives this builder. The
 * getters expose the collected fields, so every with* call belongs before initialize.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.app.Application
import android.util.Log
import com.velvovik.internal.AdLogger
import com.velvovik.internal.services.AdapterFactory
import com.velvovik.internal.services.AppContextService
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAdapter
import com.velvovik.sdk.CASUtilities
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

class CasManagerBuilder : CAS.ManagerBuilder {

    private var casId = ""
    private var testAdMode = false
    private var contextService: ContextService? = null
    private var consentFlow: ConsentFlow? = null
    private var listener: InitializationListener? = null
    private var frameworkName: String? = null
    private var frameworkVersion: String? = null
    /**
     * Bit mask of ad types that withAdTypes and withEnabledAdTypes replace whole rather than merge
     * into.
     */
    private var enabledAdTypes = 7
    private var userId: String = ""
    private val mediationExtras = HashMap<String, String>()

    override fun initialize(activity: Activity): MediationManager {
        return initialize(AppContextService(activity.application, activity))
    }

    /**
     * A context service stored by an earlier initialize(ContextService) call is reused, so the
     * original Activity reference is not dropped for a null one.
     */
    override fun initialize(application: Application): MediationManager {
        val service = contextService
        return if (service != null) initialize(service)
        else initialize(AppContextService(application, null))
    }

    override fun initialize(contextService: ContextService): MediationManager {
        val applicationContext = contextService.application

        // Secondary processes get a stub manager and never start mediation
        if (!CASUtilities.isMainProcess(applicationContext)) {
            Log.d("CAS.AI", "Second process initialized!\nThe second process could be created by services such as Yandex App Metric.\nThe code in the Application.onCreate() method runs for each processes.\nMake sure the third party libraries is initialized in the main process only.")
            // The catches below let a missing Yandex adapter class pass silently, while any other
            // failure is only logged and never stops the stub from being returned.
            Services.markSecondaryProcess()
            try {
                val adapter: MediationAdapter? = AdapterFactory.createAdapter("Yandex")
                adapter?.initMainFromSecondProcess(applicationContext)
            } catch (ignored: NoClassDefFoundError) {
            } catch (ignored: ClassNotFoundException) {
            } catch (e: Throwable) {
                AdLogger.logError(e, "Init second process: ", "CAS.AI", e)
            }
            // Nothing is registered with Services here, and casId may still be empty.
            return DemoMediationManager(casId)
        }

        // The context is stored and attached before the ID check, so even the error path below
        // leaves it in place.
        this.contextService = contextService
        Services.attachContext(contextService)

        if (casId.isEmpty()) {
            if (testAdMode) {
                // Written back to the field, so later initialize calls and getCasId see "demo".
                casId = "demo"
            } else {
                Log.e("CAS.AI", "The CAS ID cannot be empty. You can use .withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application.")
                // Without a listener an empty ID is fatal; with one, the listener gets a "Not
                // registered ID" configuration and the caller gets a stub manager.
                if (listener == null) {
                    throw RuntimeException("The CAS ID cannot be empty. You can use .withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application.")
                }
                val manager = DemoMediationManager("Invalid")
                listener?.onCASInitialized(
                    InitialConfiguration("Not registered ID", manager, null, false)
                )
                return manager
            }
        }

        // One manager per ID, so a repeated initialize returns the first manager and ignores any
        // settings changed since.
        val created = Services.findManager(casId)
        if (created != null) {
            if (Services.isDebugMode)
                Log.d("CAS.AI", "MediationManager with ID $casId already initialized")

            listener?.run {
                if (created.isInitialized) {
                    onCASInitialized(created.createInitialConfiguration())
                } else {
                    // Not yet initialized, so the listener is queued on that manager rather than
                    // called now.
                    created.initListeners.add(this)
                }
            }
            return created
        }

        // The builder itself is handed over, so the manager reads these fields through the getters
        // below.
        return MediationManagerImpl(this)
    }

    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        // Flags are ORed, for example toFlag values 1 and 4 give mask 5, while an empty argument
        // list gives 0.
        var mask = 0
        for (type in adTypes) {
            mask = mask or type.toFlag()
        }
        enabledAdTypes = mask
        return this
    }

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder {
        this.listener = listener
        return this
    }

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder {
        consentFlow = flow
        return this
    }

    override fun withEnabledAdTypes(typeMask: Int): CAS.ManagerBuilder {
        enabledAdTypes = typeMask
        return this
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        frameworkName = name
        frameworkVersion = version
        return this
    }

    /**
     * Writes the same field as withCasId, so whichever is called last wins.
     */
    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        casId = managerId
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        // A repeated key overwrites the earlier value.
        mediationExtras[key] = value
        return this
    }

    override fun withTestAdMode(enabled: Boolean): CAS.ManagerBuilder {
        testAdMode = enabled
        return this
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        userId = userID
        return this
    }

    fun getEnabledAdTypes(): Int = enabledAdTypes

    fun getConsentFlow(): ConsentFlow? = consentFlow

    fun getContextService(): ContextService? = contextService

    fun getFrameworkName(): String? = frameworkName

    fun getFrameworkVersion(): String? = frameworkVersion

    fun getInitializationListener(): InitializationListener? = listener

    fun getCasId(): String = casId

    /**
     * Returns the live map, so changes through it reach the builder.
     */
    fun getMediationExtras(): HashMap<String, String> = mediationExtras

    fun isTestAdMode(): Boolean = testAdMode

    fun getUserId(): String = userId
}
