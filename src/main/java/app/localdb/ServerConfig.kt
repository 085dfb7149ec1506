package app.localdb

/**
 * Evaluated on every read, so toggling LoginService.isTraining changes later URLs. Both end in "/"
 * so paths are appended directly. The system property "nwash.server" (e.g. "http://127.0.0.1:8080/")
 * points the app at another server for runs and tests.
 */
val baseUrl: String
    get() =  System.getProperty("nwash.server") ?: if(LoginService.isTraining())
             "https://training.server.example/"
    else
             "https://server.example/"
