/*
 * Checks once, on first use, whether advanced features are unlocked and caches the result: -1
 * means unchecked, 1 unlocked, 0 locked.
 */
package unnamed;

public final class PurchaseChecker {
    int cachedState=-1;
    final ActivityAccess host;
    
    public PurchaseChecker(final ActivityAccess host){this.host=host;}
    
    public final boolean isFeatureUnlocked(){
        if(cachedState == -1){
            final BaseActivity host=(BaseActivity)this.host.getHostActivity();
            cachedState=(host.verify() && host.isVerified())?1:0;
        }
      return cachedState==1;
    }
    
}
