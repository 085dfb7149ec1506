package app.localdb

/**
 * Evaluated on every read, so toggling LoginService.isTraining changes later URLs. Both end in "/"
 * so paths are appended directly.
 */
val baseUrl: String
    get() =  if(LoginService.isTraining)
             "https://training.server.example/"
    else
             "https://server.example/"
