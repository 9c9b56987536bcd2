// Stand-in for the host platform: the example plays the host for one subcontract purchase order.
package kd.bos.example;

public class ScPoExample {

    public static void main(String[] args) {
        // Placeholder until the form runtime exists (issue [C]): it then opens an order, fills a
        // material row and an issue row, saves, submits and prints the bill and the messages.
        System.out.println("ScPoExample: the order scenario is not written yet (it needs the form runtime).");
    }
}
