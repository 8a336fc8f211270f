/*
 * Contract for objects that receive the running application through one init call.
 */
package rennoren.dto;

import rennoren.RennoRenApp;

public interface AppAware{
    void init(RennoRenApp app);
}
