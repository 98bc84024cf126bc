/*
 * Builds an LDAPConfig and a PMIDataWorker and prints the error if either throws; neither object
 * is used afterwards.
 */
package jit.pms.certdistribution;


public class test_2 {
  public test_2() {
  }
  public static void main(String arg[]){

  try{
      LDAPConfig ldapcfg=new LDAPConfig();
      PMIDataWorker pmi=new PMIDataWorker();
      }
      catch(LDAPException e){
              System.out.println(e.getDescription());
      }
      catch(Exception e){
              System.out.println("错误："+e.toString());
      }
  }
}
