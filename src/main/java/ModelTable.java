/** Model ids of the pet and summon characters, by model index. */
public class ModelTable {

    /** Model id for each model index; an index outside the table is its own model id. */
    public static int[] models = new int[0];

    public static int getModel(int index) {
        // E.g. with models = {12, 30}: index 1 gives 30, 5 gives 5, -1 gives -1.
        return index >= 0 && index < models.length ? models[index] : index;
    }
}
